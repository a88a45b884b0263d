/*
 * Holds five nullable function pointers laid out in FieldOrder sequence: connect, sendText,
 * sendBinary, close, then uniffiFree. Native code reads them by position, so reordering or
 * inserting an entry shifts every later slot.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure

/**
 * A JNA Structure to which we've mapped the VTable for a foreign implementation of a callback interface.
 * @suppress
 */
@Structure.FieldOrder("connect", "sendText", "sendBinary", "close", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceWebSocketBridge (
    @JvmField internal var connect: UniffiCallbackInterfaceWebSocketBridgeMethod0? = null,
    @JvmField internal var sendText: UniffiCallbackInterfaceWebSocketBridgeMethod1? = null,
    @JvmField internal var sendBinary: UniffiCallbackInterfaceWebSocketBridgeMethod2? = null,
    @JvmField internal var close: UniffiCallbackInterfaceWebSocketBridgeMethod3? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * Adding Structure.ByValue makes JNA copy the five pointers inline wherever this type is an
     * argument or return value, instead of passing an address.
     */
    internal class UniffiByValue(
        connect: UniffiCallbackInterfaceWebSocketBridgeMethod0? = null,
        sendText: UniffiCallbackInterfaceWebSocketBridgeMethod1? = null,
        sendBinary: UniffiCallbackInterfaceWebSocketBridgeMethod2? = null,
        close: UniffiCallbackInterfaceWebSocketBridgeMethod3? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceWebSocketBridge(connect, sendText, sendBinary, close, uniffiFree,), Structure.ByValue

   /**
    * Assigns all five slots from other, nulls included; a null field becomes a null pointer in the
    * native table.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceWebSocketBridge) {
        connect = other.connect
        sendText = other.sendText
        sendBinary = other.sendBinary
        close = other.close
        uniffiFree = other.uniffiFree
    }

}
