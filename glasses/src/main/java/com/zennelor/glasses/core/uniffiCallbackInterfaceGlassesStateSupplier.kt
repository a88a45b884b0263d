/*
 * Lets native code ask a Kotlin supplier for the current line. currentLine looks up the handle,
 * calls the supplier, and writes the optional string into uniffiOutReturn. uniffiFree drops the
 * handle, and register installs both callbacks.
 */
package com.zennelor.glasses.core

object uniffiCallbackInterfaceGlassesStateSupplier {
    object currentLine : UniffiCallbackInterfaceGlassesStateSupplierMethod0 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus
        ) {
            val uniffiObj = FfiConverterTypeGlassesStateSupplier.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.currentLine()
            }
            // A null line is still lowered as an optional-string buffer, so the native caller
            // receives a value whether or not a line exists.
            val writeReturn = { value: String? -> uniffiOutReturn.setValue(FfiConverterOptionalString.lower(value)) }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }
    }

    object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // After removal, the handle no longer resolves to this supplier.
            FfiConverterTypeGlassesStateSupplier.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceGlassesStateSupplier.UniffiByValue(
        currentLine,
        uniffiFree,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_glassesstatesupplier(vtable)
    }
}
