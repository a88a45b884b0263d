package com.zennelor.glasses.core

import com.sun.jna.Callback

// Callback function to call a `ForeignFuture` completion routine
internal interface UniffiForeignFutureCompleteI8 : Callback {
    /**
     * Same two-argument shape as the other completion callbacks, here for I8 results.
     */
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI8.UniffiByValue,)
}
