/*
 * JNA callback passing code as a native 32-bit Int before the reason buffer; the argument order
 * must match the native signature.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceWebSocketBridgeMethod3 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `code`: Int,
        `reason`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
