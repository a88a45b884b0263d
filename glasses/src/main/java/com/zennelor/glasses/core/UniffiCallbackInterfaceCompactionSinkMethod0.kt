/*
 * JNA callback that native code calls with a handle and turnsJson carried in a by-value
 * RustBuffer.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceCompactionSinkMethod0 : Callback {
    fun callback(`uniffiHandle`: Long,`turnsJson`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
