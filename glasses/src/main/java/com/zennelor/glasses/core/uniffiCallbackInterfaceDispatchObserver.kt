/*
 * Lets the native library deliver dispatch intents to a Kotlin observer by handle. The registered
 * vtable pairs onIntent, which lifts the buffer to a DispatchIntent and calls the observer, with a
 * free callback that removes the handle from the map.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

object uniffiCallbackInterfaceDispatchObserver {
    object onIntent : UniffiCallbackInterfaceDispatchObserverMethod0 {
        override fun callback(
            uniffiHandle: Long,
            intent: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus
        ) {
            val uniffiObj = FfiConverterTypeDispatchObserver.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onIntent(FfiConverterTypeDispatchIntent.lift(intent))
            }
            // onIntent returns nothing, so no value is written back through uniffiOutReturn.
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
            // Once the handle is removed, later lookups of it no longer find this observer.
            FfiConverterTypeDispatchObserver.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceDispatchObserver.UniffiByValue(
        onIntent,
        uniffiFree,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_dispatchobserver(vtable)
    }
}
