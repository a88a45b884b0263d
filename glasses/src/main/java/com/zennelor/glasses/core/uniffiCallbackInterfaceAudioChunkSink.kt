/*
 * Routes audio chunks from the native core to a Kotlin AudioChunkSink object. After register hands
 * the vtable to the native library, each chunk arrives at onAudioChunk with an integer handle. The
 * handle is resolved through FfiConverterTypeAudioChunkSink.handleMap, then the timestamp, sample
 * rate and byte payload are lifted and passed on. uniffiFree drops that handle from the same map.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

// Put the implementation in an object so we don't pollute the top-level namespace
internal object uniffiCallbackInterfaceAudioChunkSink {
    internal object onAudioChunk : UniffiCallbackInterfaceAudioChunkSinkMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `timestampMs`: Long,
            `sampleRate`: Int,
            `data`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // The lookup runs outside the try, so only exceptions thrown by the sink itself are
            // turned into an error status.
            val uniffiObj = FfiConverterTypeAudioChunkSink.handleMap.get(uniffiHandle)
            try {
                uniffiObj.onAudioChunk(
                    FfiConverterLong.lift(timestampMs),
                    FfiConverterInt.lift(sampleRate),
                    FfiConverterByteArray.lift(data),
                )
            } catch (e: kotlin.Exception) {
                // 2 = unexpected error
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeAudioChunkSink.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceAudioChunkSink.UniffiByValue(
        onAudioChunk,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_audiochunksink(vtable)
    }
}
