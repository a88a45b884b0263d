/*
 * JNA callback that receives a handle and an intent value in a by-value RustBuffer.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceDispatchObserverMethod0 : Callback {
    fun callback(`uniffiHandle`: Long,`intent`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
