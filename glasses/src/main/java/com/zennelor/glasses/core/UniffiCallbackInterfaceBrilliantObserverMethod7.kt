/*
 * JNA callback that takes a handle and a step value passed by value as a RustBuffer.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceBrilliantObserverMethod7 : Callback {
    fun callback(`uniffiHandle`: Long,`step`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
