package com.zennelor.glasses.core

import com.sun.jna.Callback

// Callback function to call a `ForeignFuture` completion routine
internal interface UniffiForeignFutureCompleteI64 : Callback {
    /**
     * result is the I64 struct passed by value, not a pointer to it.
     */
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI64.UniffiByValue,)
}
