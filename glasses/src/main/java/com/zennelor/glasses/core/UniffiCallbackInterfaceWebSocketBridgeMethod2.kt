/*
 * JNA callback carrying a bytes argument as a by-value RustBuffer, shaped exactly like the text
 * variant beside it.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceWebSocketBridgeMethod2 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `bytes`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
