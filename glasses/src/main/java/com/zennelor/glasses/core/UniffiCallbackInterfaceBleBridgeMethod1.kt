/*
 * Native-to-Kotlin JNA callback taking a handle and a packet passed as a by-value RustBuffer.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceBleBridgeMethod1 : Callback {
    fun callback(`uniffiHandle`: Long,`packet`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
