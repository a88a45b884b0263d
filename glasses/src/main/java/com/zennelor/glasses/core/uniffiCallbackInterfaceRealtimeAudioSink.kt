/*
 * Forwards native calls to a Kotlin RealtimeAudioSink. Each callback object turns a Long handle
 * into the registered Kotlin object through FfiConverterTypeRealtimeAudioSink.handleMap, lifts the
 * arguments out of Rust buffers and calls the matching method. A failure is recorded in the
 * UniffiRustCallStatus passed in, not thrown across the native boundary. register hands the three
 * callbacks to the native library as one vtable, and uniffiFree ends a handle's life.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

// Callbacks that Rust invokes on a registered RealtimeAudioSink.
internal object uniffiCallbackInterfaceRealtimeAudioSink {
    internal object `play` : UniffiCallbackInterfaceRealtimeAudioSinkMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `sampleRate`: Int,
            `pcm`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeRealtimeAudioSink.handleMap.get(`uniffiHandle`)
            // Lifting happens inside the lambda, so a pcm buffer that fails to convert is caught
            // by the try below, the same way as a failure inside play.
            val makeCall = { -> uniffiObj.`play`(FfiConverterInt.lift(`sampleRate`), FfiConverterByteArray.lift(`pcm`))
            }
            // play returns Unit, so the result is discarded and uniffiOutReturn is never written.
            val writeReturn = { _: Unit -> Unit }
            // Any exception is reported to Rust as an unexpected error.
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                // The message is the exception's toString, such as
                // "java.lang.IllegalStateException: closed", lowered into a Rust buffer.
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object `cancelPlayback` : UniffiCallbackInterfaceRealtimeAudioSinkMethod1 {
        override fun callback(
            `uniffiHandle`: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeRealtimeAudioSink.handleMap.get(`uniffiHandle`)
            val makeCall = { -> uniffiObj.`cancelPlayback`()
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // After removal, this handle no longer resolves through handleMap.get in the callbacks
            // above.
            FfiConverterTypeRealtimeAudioSink.handleMap.remove(handle)
        }
    }

    // The vtable that is passed to Rust.
    internal var vtable = UniffiVTableCallbackInterfaceRealtimeAudioSink.UniffiByValue(
        `play`,
        `cancelPlayback`,
        uniffiFree,
    )

    /**
     * The vtable's fields are positional, in the order play, cancelPlayback, uniffiFree, and this
     * call is the only way they reach the native library.
     */
    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_realtimeaudiosink(vtable)
    }
}
