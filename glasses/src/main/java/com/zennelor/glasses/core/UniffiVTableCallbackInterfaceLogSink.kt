/*
 * Describes, as a JNA structure, a two-entry native table laid out as log followed by uniffiFree.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure

@Structure.FieldOrder("log", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceLogSink(
    @JvmField internal var log: UniffiCallbackInterfaceLogSinkMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * Copies both references; native memory changes only when JNA writes the structure.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceLogSink) {
        log = other.log
        uniffiFree = other.uniffiFree
    }

    /**
     * The Structure.ByValue marker makes JNA pass the table by value rather than by pointer.
     */
    internal class UniffiByValue(
        log: UniffiCallbackInterfaceLogSinkMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceLogSink(log, uniffiFree), Structure.ByValue
}
