package com.zennelor.glasses.core

import com.sun.jna.Structure

/**
 * A JNA Structure to which we've mapped the VTable for a foreign implementation of a callback interface.
 * @suppress
 */
@Structure.FieldOrder("onEvent", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceTransportEventObserver (
    @JvmField internal var onEvent: UniffiCallbackInterfaceTransportEventObserverMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * ByValue marker only; native size and order still follow onEvent, then uniffiFree.
     */
    internal class UniffiByValue(
        onEvent: UniffiCallbackInterfaceTransportEventObserverMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceTransportEventObserver(onEvent, uniffiFree,), Structure.ByValue

   /**
    * Copies references, not callback logic; both structs then point at the same onEvent and
    * uniffiFree callbacks.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceTransportEventObserver) {
        onEvent = other.onEvent
        uniffiFree = other.uniffiFree
    }

}
