/*
 * Lets native code push voice hints to a Kotlin observer. onHints lifts the buffer as a sequence
 * of VoiceHint and passes the list to the observer found by handle. The free callback removes that
 * handle, and register gives the native library the vtable holding both.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

object uniffiCallbackInterfaceHintsObserver {
    object onHints : UniffiCallbackInterfaceHintsObserverMethod0 {
        override fun callback(
            uniffiHandle: Long,
            hints: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus
        ) {
            val uniffiObj = FfiConverterTypeHintsObserver.handleMap.get(uniffiHandle)
            // The whole sequence is lifted before onHints runs, so the observer gets a complete
            // list in a single call.
            val makeCall = { ->
                uniffiObj.onHints(FfiConverterSequenceTypeVoiceHint.lift(hints))
            }
            // The Unit result is discarded and not written out.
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
            FfiConverterTypeHintsObserver.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceHintsObserver.UniffiByValue(
        onHints,
        uniffiFree,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_hintsobserver(vtable)
    }
}
