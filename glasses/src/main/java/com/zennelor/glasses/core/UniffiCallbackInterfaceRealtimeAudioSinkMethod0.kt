/*
 * JNA callback passing sampleRate as a native Int ahead of the pcm by-value RustBuffer; reordering
 * them would mismatch the native signature.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceRealtimeAudioSinkMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `sampleRate`: Int,
        `pcm`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
