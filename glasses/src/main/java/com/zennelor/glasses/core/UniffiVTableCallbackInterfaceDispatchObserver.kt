/*
 * Maps a native struct of two callback slots, onIntent and then uniffiFree, onto JNA fields in the
 * order FieldOrder gives. It adds a copy helper and a by-value subclass.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure

@Structure.FieldOrder("onIntent", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceDispatchObserver(
    @JvmField internal var onIntent: UniffiCallbackInterfaceDispatchObserverMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceDispatchObserver) {
        onIntent = other.onIntent
        uniffiFree = other.uniffiFree
    }

    /**
     * Adds only the JNA ByValue marker, so the struct is passed by value.
     */
    internal class UniffiByValue(
        onIntent: UniffiCallbackInterfaceDispatchObserverMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceDispatchObserver(onIntent, uniffiFree), Structure.ByValue
}
