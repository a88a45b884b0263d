/*
 * JNA callback that native code calls with a handle and a kind value held in a RustBuffer.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceBrilliantObserverMethod5 : Callback {
    fun callback(`uniffiHandle`: Long,`kind`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
