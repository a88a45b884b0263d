/*
 * Lets the Rust core read the current time in milliseconds from a Kotlin Clock object. nowMs looks
 * up the Clock by handle, calls it, and writes the lowered Long into the out reference. uniffiFree
 * drops the handle, and register hands both slots to the native library.
 */
package com.zennelor.glasses.core

import com.sun.jna.ptr.LongByReference

// Callback interface vtable methods.
internal object
    uniffiCallbackInterfaceClock {
    object nowMs : UniffiCallbackInterfaceClockMethod0 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: LongByReference,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeClock.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.nowMs(
            )
            }
            // The result is written only when nowMs returns normally. If nowMs throws, the out
            // value is left untouched and the failure is reported through the call status instead.
            val writeReturn = { value: Long -> uniffiOutReturn.setValue(FfiConverterLong.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
         }
    }
    object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeClock.handleMap.remove(handle)
        }
    }

    internal var vtable: UniffiVTableCallbackInterfaceClock.UniffiByValue = UniffiVTableCallbackInterfaceClock.UniffiByValue(
        nowMs,
        uniffiFree,
    )
    
    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_clock(vtable)
    }
}
