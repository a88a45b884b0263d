/*
 * JNA callback receiving a url as a by-value RustBuffer, followed by the uniffiOutReturn pointer
 * and the uniffiCallStatus structure.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceWebSocketBridgeMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `url`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
