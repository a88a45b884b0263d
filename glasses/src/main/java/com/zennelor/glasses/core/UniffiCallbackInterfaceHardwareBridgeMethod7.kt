/*
 * JNA callback taking requestId and format as by-value RustBuffers and frameGrab as a single
 * signed Byte, before the output pointer and status.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceHardwareBridgeMethod7 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `requestId`: RustBuffer.ByValue,
        `format`: RustBuffer.ByValue,
        `frameGrab`: Byte,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
