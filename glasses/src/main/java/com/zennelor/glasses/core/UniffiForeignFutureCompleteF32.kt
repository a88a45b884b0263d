package com.zennelor.glasses.core

import com.sun.jna.Callback

// Callback function to call a `ForeignFuture` completion routine
internal interface UniffiForeignFutureCompleteF32 : Callback {
    /**
     * The result struct is passed by value, after callbackData, matching the native completion
     * signature.
     */
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructF32.UniffiByValue,)
}
