/*
 * JNA callback passing requestId, text and config as three by-value RustBuffers, followed by the
 * raw uniffiOutReturn pointer and the call status structure.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceHardwareBridgeMethod13 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `requestId`: RustBuffer.ByValue,
        `text`: RustBuffer.ByValue,
        `config`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
