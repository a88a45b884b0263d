/*
 * Forwards native transcript callbacks to a Kotlin TranscriptSink. onTranscript resolves the
 * handle through FfiConverterTypeTranscriptSink.handleMap, decodes the transcript buffer and calls
 * the sink. Failures are recorded in the call status passed in. register hands the vtable of
 * onTranscript and uniffiFree to the native library.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

// Callbacks that Rust invokes on a registered TranscriptSink.
internal object uniffiCallbackInterfaceTranscriptSink {
    internal object `onTranscript` : UniffiCallbackInterfaceTranscriptSinkMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `transcript`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeTranscriptSink.handleMap.get(`uniffiHandle`)
            // FfiConverterTypeTranscript decodes the buffer inside the lambda, so a malformed
            // transcript is reported through the status rather than thrown.
            val makeCall = { -> uniffiObj.`onTranscript`(FfiConverterTypeTranscript.lift(`transcript`))
            }
            val writeReturn = { _: Unit -> Unit }
            // Any exception is reported to Rust as an unexpected error.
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
            FfiConverterTypeTranscriptSink.handleMap.remove(handle)
        }
    }

    // The vtable that is passed to Rust.
    internal var vtable = UniffiVTableCallbackInterfaceTranscriptSink.UniffiByValue(
        `onTranscript`,
        uniffiFree,
    )

    internal fun register(lib: UniffiLib) {
        // Callbacks reach this sink only once this call has passed the vtable to the native
        // library.
        lib.uniffi_zennelor_core_fn_init_callback_vtable_transcriptsink(vtable)
    }
}
