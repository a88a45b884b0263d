package com.zennelor.glasses.core

import com.sun.jna.Callback

// Callback function to call a `ForeignFuture` completion routine
internal interface UniffiForeignFutureCompletePointer : Callback {
    /**
     * Even for pointer results, the wrapping struct itself is passed by value.
     */
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructPointer.UniffiByValue,)
}
