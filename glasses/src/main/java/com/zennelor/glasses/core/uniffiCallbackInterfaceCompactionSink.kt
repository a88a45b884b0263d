/*
 * Lets the native library drive a Kotlin compaction sink by handle. register passes a vtable of
 * two callbacks: one turns the turns buffer into a string and calls requestSummary, and the other
 * drops the handle's map entry.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

object uniffiCallbackInterfaceCompactionSink {
    object requestSummary : UniffiCallbackInterfaceCompactionSinkMethod0 {
        override fun callback(
            uniffiHandle: Long,
            turnsJson: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus
        ) {
            val uniffiObj = FfiConverterTypeCompactionSink.handleMap.get(uniffiHandle)
            // The lookup result is used only inside this lambda, which uniffiTraitInterfaceCall
            // runs with the call status.
            val makeCall = { ->
                uniffiObj.requestSummary(FfiConverterString.lift(turnsJson))
            }
            // requestSummary returns Unit, so uniffiOutReturn is left untouched.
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
            FfiConverterTypeCompactionSink.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceCompactionSink.UniffiByValue(
        requestSummary,
        uniffiFree,
    )

    /**
     * This must run before the native side calls any sink method, because the vtable is how it
     * reaches these callbacks.
     */
    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_compactionsink(vtable)
    }
}
