package com.zennelor.glasses.core

import com.sun.jna.Callback

// Callback function to call a `ForeignFuture` completion routine
internal interface UniffiForeignFutureCompleteF64 : Callback {
    /**
     * Same shape as the F32 callback, with the F64 result struct passed by value.
     */
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructF64.UniffiByValue,)
}
