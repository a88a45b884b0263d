/*
 * Forwards native statistics callbacks to a Kotlin StatsObserver. onStats resolves the handle
 * through FfiConverterTypeStatsObserver.handleMap, decodes the buffer into a map and calls the
 * observer. Failures are recorded in the call status passed in. register hands the vtable of
 * onStats and uniffiFree to the native library.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

// Callbacks that Rust invokes on a registered StatsObserver.
internal object uniffiCallbackInterfaceStatsObserver {
    internal object `onStats` : UniffiCallbackInterfaceStatsObserverMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `stats`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeStatsObserver.handleMap.get(`uniffiHandle`)
            // The stats buffer is lifted into a map from String keys to VoiceHintStats values,
            // inside the lambda, so decoding errors are caught below.
            val makeCall = { -> uniffiObj.`onStats`(FfiConverterMapStringTypeVoiceHintStats.lift(`stats`))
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
            // Removes the handle, so the observer is no longer reachable through handleMap.
            FfiConverterTypeStatsObserver.handleMap.remove(handle)
        }
    }

    // The vtable that is passed to Rust.
    internal var vtable = UniffiVTableCallbackInterfaceStatsObserver.UniffiByValue(
        `onStats`,
        uniffiFree,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_statsobserver(vtable)
    }
}
