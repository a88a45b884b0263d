/*
 * JNA callback that hands back a Long by writing into uniffiOutReturn, a LongByReference.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.ptr.LongByReference

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceClockMethod0 : Callback {
    /**
     * Unlike the Pointer-based callbacks, this one has no buffer argument, only the handle.
     */
    fun callback(`uniffiHandle`: Long,`uniffiOutReturn`: LongByReference,uniffiCallStatus: UniffiRustCallStatus,)
}
