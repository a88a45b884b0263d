/*
 * JNA callback that receives a handle and jpeg bytes in a by-value RustBuffer.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceBrilliantObserverMethod1 : Callback {
    /**
     * JNA routes each native call to this single method of the interface.
     */
    fun callback(`uniffiHandle`: Long,`jpeg`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
