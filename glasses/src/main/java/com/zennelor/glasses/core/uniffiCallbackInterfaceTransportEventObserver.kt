/*
 * Routes transport events from Rust to a Kotlin observer. onEvent takes the integer handle Rust
 * passes, looks up the observer in FfiConverterTypeTransportEventObserver.handleMap, lifts the
 * event buffer into a Kotlin value and calls the observer. uniffiFree removes that handle, and
 * register hands both callbacks to Rust as one vtable.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

@Suppress("UNUSED_PARAMETER")
object uniffiCallbackInterfaceTransportEventObserver {
    object onEvent: UniffiCallbackInterfaceTransportEventObserverMethod0 {
        override fun callback(`uniffiHandle`: Long,`event`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeTransportEventObserver.handleMap.get(uniffiHandle)
            // Building the call as a lambda keeps the lifting of the event inside the try below,
            // so a conversion failure is also reported through the call status.
            val makeCall = { -> 
    uniffiObj.`onEvent`(FfiConverterTypeTransportEvent.lift(`event`),)
            }
            val writeReturn = { _: Unit -> Unit }
            // Any exception is reported back to Rust as an unexpected error (code 2)
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
    FfiConverterTypeTransportEventObserver.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceTransportEventObserver.UniffiByValue(
        onEvent,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_transporteventobserver(vtable)
    }
}
