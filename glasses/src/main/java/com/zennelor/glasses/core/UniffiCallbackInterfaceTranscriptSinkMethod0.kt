/*
 * JNA callback taking one transcript buffer by value between uniffiHandle and the uniffiOutReturn
 * pointer, then the status structure.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceTranscriptSinkMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `transcript`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
