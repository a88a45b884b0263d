package com.zennelor.glasses.core

import com.sun.jna.Structure

/**
 * A JNA Structure to which we've mapped the VTable for a foreign implementation of a callback interface.
 * @suppress
 */
@Structure.FieldOrder("onEvent", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceRealtimeObserver (
    @JvmField internal var onEvent: UniffiCallbackInterfaceRealtimeObserverMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * Passed by value to native code; the field layout comes from the parent's FieldOrder.
     */
    internal class UniffiByValue(
        onEvent: UniffiCallbackInterfaceRealtimeObserverMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceRealtimeObserver(onEvent, uniffiFree,), Structure.ByValue

   /**
    * Copies both slots; any slot left null in other reaches native code as a null pointer.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceRealtimeObserver) {
        onEvent = other.onEvent
        uniffiFree = other.uniffiFree
    }

}
