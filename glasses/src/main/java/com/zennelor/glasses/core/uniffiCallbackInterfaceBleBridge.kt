/*
 * Lets the native core drive a Kotlin BleBridge: connecting with an optional name filter, writing
 * packets to two separate outputs, and disconnecting. Each callback resolves its handle through
 * FfiConverterTypeBleBridge.handleMap, lifts its arguments and calls the matching bridge method.
 * Any Kotlin exception becomes status code 2 with the exception text. register passes the vtable
 * of all five callbacks to the native library, and uniffiFree removes a handle once the native
 * side releases it.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

// Put the implementation in an object so we don't pollute the top-level namespace
internal object uniffiCallbackInterfaceBleBridge {
    internal object connect : UniffiCallbackInterfaceBleBridgeMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `nameFilter`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBleBridge.handleMap.get(uniffiHandle)
            try {
                // The name filter arrives as an optional string, so the bridge may receive null
                // when no filter is given.
                val result = uniffiObj.connect(FfiConverterOptionalString.lift(nameFilter), )
            } catch (e: kotlin.Exception) {
                // 2 = unexpected error
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }

    }
    
    internal object writeTx : UniffiCallbackInterfaceBleBridgeMethod1 {
        override fun callback(
            `uniffiHandle`: Long,
            `packet`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBleBridge.handleMap.get(uniffiHandle)
            try {
                // Packets for writeTx and writeAudio are lifted the same way and differ only in
                // which bridge method receives them.
                val result = uniffiObj.writeTx(FfiConverterByteArray.lift(packet), )
            } catch (e: kotlin.Exception) {
                uniffiCallStatus.code = 2
                // As with every callback here, a successful call leaves uniffiCallStatus
                // unchanged, and a failure reports the exception's toString as the error text.
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }

    }
    
    internal object writeAudio : UniffiCallbackInterfaceBleBridgeMethod2 {
        override fun callback(
            `uniffiHandle`: Long,
            `packet`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBleBridge.handleMap.get(uniffiHandle)
            try {
                val result = uniffiObj.writeAudio(FfiConverterByteArray.lift(packet), )
            } catch (e: kotlin.Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }

    }
    
    internal object disconnect : UniffiCallbackInterfaceBleBridgeMethod3 {
        override fun callback(
            `uniffiHandle`: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBleBridge.handleMap.get(uniffiHandle)
            try {
                // disconnect carries no payload; the handle alone selects the bridge to act on.
                val result = uniffiObj.disconnect()
            } catch (e: kotlin.Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }

    }
    
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeBleBridge.handleMap.remove(handle)
        }
    }

    /**
     * The four method callbacks and uniffiFree are bundled into one by-value structure in the
     * order the constructor takes them.
     */
    internal var vtable = UniffiVTableCallbackInterfaceBleBridge.UniffiByValue(
        connect,
        writeTx,
        writeAudio,
        disconnect,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_blebridge(vtable)
    }
}
