/*
 * Gives JNA the layout of a two-slot native struct, with requestSummary before uniffiFree as
 * FieldOrder requires. Both slots default to null.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure

@Structure.FieldOrder("requestSummary", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceCompactionSink(
    @JvmField internal var requestSummary: UniffiCallbackInterfaceCompactionSinkMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * Overwrites both slots, so a null in other clears the matching slot here too.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceCompactionSink) {
        requestSummary = other.requestSummary
        uniffiFree = other.uniffiFree
    }

    internal class UniffiByValue(
        requestSummary: UniffiCallbackInterfaceCompactionSinkMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceCompactionSink(requestSummary, uniffiFree), Structure.ByValue
}
