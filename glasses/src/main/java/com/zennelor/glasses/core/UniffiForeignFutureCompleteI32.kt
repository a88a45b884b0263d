package com.zennelor.glasses.core

import com.sun.jna.Callback

// Callback function to call a `ForeignFuture` completion routine
internal interface UniffiForeignFutureCompleteI32 : Callback {
    /**
     * The argument order, callbackData then result, must match the native function exactly.
     */
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI32.UniffiByValue,)
}
