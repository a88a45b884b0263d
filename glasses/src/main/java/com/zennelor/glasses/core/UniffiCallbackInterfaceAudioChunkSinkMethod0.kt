/*
 * Native code invokes this JNA callback with a handle, timestamp, sample rate and a by-value
 * buffer.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceAudioChunkSinkMethod0 : Callback {
    fun callback(`uniffiHandle`: Long,`timestampMs`: Long,`sampleRate`: Int,`data`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
