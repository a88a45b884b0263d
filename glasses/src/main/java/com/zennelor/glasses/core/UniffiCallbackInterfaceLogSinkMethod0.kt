/*
 * JNA callback receiving level and message as two by-value RustBuffers, in that order, plus the
 * output pointer and status.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceLogSinkMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `level`: RustBuffer.ByValue,
        `message`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
