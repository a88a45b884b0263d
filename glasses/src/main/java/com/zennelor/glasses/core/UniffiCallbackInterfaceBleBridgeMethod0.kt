/*
 * JNA function-pointer type through which native code calls into Kotlin with a handle and a
 * nameFilter buffer.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceBleBridgeMethod0 : Callback {
    /**
     * The callback returns Unit, so its only outputs are the uniffiOutReturn pointer and
     * uniffiCallStatus.
     */
    fun callback(`uniffiHandle`: Long,`nameFilter`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
