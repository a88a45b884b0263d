/*
 * JNA callback passing timestampMs as a native 64-bit Long, width and height as 32-bit Ints, then
 * the frame data as a by-value RustBuffer.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceVideoFrameSinkMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `timestampMs`: Long,
        `width`: Int,
        `height`: Int,
        `data`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
