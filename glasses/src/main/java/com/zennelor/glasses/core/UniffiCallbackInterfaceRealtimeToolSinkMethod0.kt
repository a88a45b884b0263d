/*
 * JNA callback passing callId, name and argsJson as three by-value RustBuffers, in that fixed
 * order, followed by the output pointer and status.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceRealtimeToolSinkMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `callId`: RustBuffer.ByValue,
        `name`: RustBuffer.ByValue,
        `argsJson`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
