/*
 * Forwards native tool-call requests to a Kotlin RealtimeToolSink. onToolCall resolves the handle
 * through FfiConverterTypeRealtimeToolSink.handleMap, lifts three string buffers and calls the
 * sink. Failures are recorded in the call status passed in. register hands the vtable of
 * onToolCall and uniffiFree to the native library.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

// Callbacks that Rust invokes on a registered RealtimeToolSink.
internal object uniffiCallbackInterfaceRealtimeToolSink {
    internal object `onToolCall` : UniffiCallbackInterfaceRealtimeToolSinkMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `callId`: RustBuffer.ByValue,
            `name`: RustBuffer.ByValue,
            `argsJson`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeRealtimeToolSink.handleMap.get(`uniffiHandle`)
            // The buffers are lifted as plain strings in the order callId, name, argsJson;
            // argsJson is passed on unparsed.
            val makeCall = { -> uniffiObj.`onToolCall`(FfiConverterString.lift(`callId`), FfiConverterString.lift(`name`), FfiConverterString.lift(`argsJson`))
            }
            val writeReturn = { _: Unit -> Unit }
            // Any exception is reported to Rust as an unexpected error.
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                // Any failure in the three lifts or in onToolCall ends here, with status code 2.
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removes the handle, so callbacks that use it afterwards no longer reach this sink.
            FfiConverterTypeRealtimeToolSink.handleMap.remove(handle)
        }
    }

    // The vtable that is passed to Rust.
    internal var vtable = UniffiVTableCallbackInterfaceRealtimeToolSink.UniffiByValue(
        `onToolCall`,
        uniffiFree,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_realtimetoolsink(vtable)
    }
}
