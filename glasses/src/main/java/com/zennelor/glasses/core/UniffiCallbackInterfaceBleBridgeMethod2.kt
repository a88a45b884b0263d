/*
 * Has the same signature as UniffiCallbackInterfaceBleBridgeMethod1: a handle plus a packet
 * buffer, then an out pointer and a call status.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceBleBridgeMethod2 : Callback {
    fun callback(`uniffiHandle`: Long,`packet`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
