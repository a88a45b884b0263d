package com.zennelor.glasses.core

import com.sun.jna.Callback

// Callback function to call a `ForeignFuture` completion routine
internal interface UniffiForeignFutureCompleteRustBuffer : Callback {
    /**
     * The RustBuffer result arrives inside a struct passed by value, after callbackData.
     */
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructRustBuffer.UniffiByValue,)
}
