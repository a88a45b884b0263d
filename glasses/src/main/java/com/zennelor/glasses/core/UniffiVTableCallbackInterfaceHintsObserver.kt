/*
 * Describes, as a JNA structure, a two-entry native table laid out as onHints followed by
 * uniffiFree.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure

@Structure.FieldOrder("onHints", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceHintsObserver(
    @JvmField internal var onHints: UniffiCallbackInterfaceHintsObserverMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * Copies both references; native memory changes only when JNA writes the structure.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceHintsObserver) {
        onHints = other.onHints
        uniffiFree = other.uniffiFree
    }

    /**
     * The Structure.ByValue marker makes JNA pass the table by value rather than by pointer.
     */
    internal class UniffiByValue(
        onHints: UniffiCallbackInterfaceHintsObserverMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceHintsObserver(onHints, uniffiFree), Structure.ByValue
}
