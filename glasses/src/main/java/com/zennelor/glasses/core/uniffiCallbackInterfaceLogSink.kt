/*
 * Forwards native log records to a Kotlin sink. The log callback lifts the level as a
 * BridgeLogLevel and the message as a string, then calls the sink found by handle. uniffiFree
 * removes that handle, and register installs both callbacks in the native library.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

object uniffiCallbackInterfaceLogSink {
    object log : UniffiCallbackInterfaceLogSinkMethod0 {
        override fun callback(
            uniffiHandle: Long,
            level: RustBuffer.ByValue,
            message: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus
        ) {
            val uniffiObj = FfiConverterTypeLogSink.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.log(
                    FfiConverterTypeBridgeLogLevel.lift(level),
                    FfiConverterString.lift(message),
                )
            }
            // Logging returns Unit, so uniffiOutReturn is not written.
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }
    }

    object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeLogSink.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceLogSink.UniffiByValue(
        log,
        uniffiFree,
    )

    /**
     * Until this runs, the native side has no function pointers through which to send log records.
     */
    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_logsink(vtable)
    }
}
