package com.zennelor.glasses.core

import com.sun.jna.Structure

/**
 * A JNA Structure to which we've mapped the VTable for a foreign implementation of a callback interface.
 * @suppress
 */
@Structure.FieldOrder("onToolCall", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceRealtimeToolSink (
    @JvmField internal var onToolCall: UniffiCallbackInterfaceRealtimeToolSinkMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * ByValue makes JNA pass the struct contents inline instead of a pointer; field order comes
     * from the parent.
     */
    internal class UniffiByValue(
        onToolCall: UniffiCallbackInterfaceRealtimeToolSinkMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceRealtimeToolSink(onToolCall, uniffiFree,), Structure.ByValue

   /**
    * Overwrites both slots from other, writing into this instance's existing fields.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceRealtimeToolSink) {
        onToolCall = other.onToolCall
        uniffiFree = other.uniffiFree
    }

}
