/*
 * Has the same signature as UniffiCallbackInterfaceBrilliantObserverMethod2: a handle plus a pcm
 * RustBuffer.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceBrilliantObserverMethod3 : Callback {
    fun callback(`uniffiHandle`: Long,`pcm`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
