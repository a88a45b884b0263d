/*
 * JNA callback that passes a handle and a data RustBuffer from native code.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceBrilliantObserverMethod6 : Callback {
    /**
     * Outcomes travel back through uniffiOutReturn and uniffiCallStatus.
     */
    fun callback(`uniffiHandle`: Long,`data`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
