/*
 * A JNA callback taking a Long data value and a pollResult byte.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback

internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(
        `data`: Long,
        `pollResult`: Byte,
    )
}
