/*
 * Forwards native event callbacks to a Kotlin RealtimeObserver. onEvent resolves the handle
 * through FfiConverterTypeRealtimeObserver.handleMap, decodes the event buffer and calls the
 * observer. Failures are recorded in the call status passed in. The vtable pairs onEvent with
 * uniffiFree, and register hands it to the native library.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

// Callbacks that Rust invokes on a registered RealtimeObserver.
internal object uniffiCallbackInterfaceRealtimeObserver {
    internal object `onEvent` : UniffiCallbackInterfaceRealtimeObserverMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `event`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeRealtimeObserver.handleMap.get(`uniffiHandle`)
            // The event is decoded by FfiConverterTypeRealtimeEvent inside the lambda, so a
            // decoding failure is reported through the status just like an exception from onEvent.
            val makeCall = { -> uniffiObj.`onEvent`(FfiConverterTypeRealtimeEvent.lift(`event`))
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
            // Drops the map's reference, so later lookups of this handle find nothing.
            FfiConverterTypeRealtimeObserver.handleMap.remove(handle)
        }
    }

    // The vtable that is passed to Rust.
    internal var vtable = UniffiVTableCallbackInterfaceRealtimeObserver.UniffiByValue(
        `onEvent`,
        uniffiFree,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_realtimeobserver(vtable)
    }
}
