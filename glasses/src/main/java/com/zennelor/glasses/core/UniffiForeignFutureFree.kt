package com.zennelor.glasses.core

import com.sun.jna.Callback

// Frees a foreign future once the native side no longer needs it.
internal interface UniffiForeignFutureFree : Callback {
    fun callback(`handle`: Long,)
}
