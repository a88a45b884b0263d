package com.zennelor.glasses.core

import com.sun.jna.Callback

// Callback function to call a `ForeignFuture` completion routine
internal interface UniffiForeignFutureCompleteI16 : Callback {
    /**
     * callbackData is a 64-bit Long, and the result follows as a by-value struct.
     */
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI16.UniffiByValue,)
}
