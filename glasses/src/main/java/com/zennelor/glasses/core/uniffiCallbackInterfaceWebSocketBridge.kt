/*
 * Lets Rust code open, write to and close a socket connection through a Kotlin bridge object.
 * connect, sendText, sendBinary and close each take a handle, find the bridge in
 * FfiConverterTypeWebSocketBridge.handleMap, lift their arguments and forward the call. Any
 * exception becomes status code 2 with the exception text as the error. uniffiFree removes the
 * handle, and register passes all five entries to Rust in one vtable.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

@Suppress("UNUSED_PARAMETER")
object uniffiCallbackInterfaceWebSocketBridge {
    object connect: UniffiCallbackInterfaceWebSocketBridgeMethod0 {
        override fun callback(`uniffiHandle`: Long,`url`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            // The handle is the only link Rust holds to the Kotlin bridge, and every method here
            // uses that same handle until uniffiFree removes it.
            val uniffiObj = FfiConverterTypeWebSocketBridge.handleMap.get(uniffiHandle)
            val makeCall = { -> 
    uniffiObj.`connect`(FfiConverterString.lift(`url`),)
            }
            // Every bridge method returns Unit, so a successful call writes nothing back to Rust.
            val writeReturn = { _: Unit -> Unit }
            // Any exception is reported back to Rust as an unexpected error (code 2)
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                // e.toString() gives the class name and message, for example "java.io.IOException:
                // closed". That text is lowered into a RustBuffer for Rust to read.
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    object sendText: UniffiCallbackInterfaceWebSocketBridgeMethod1 {
        override fun callback(`uniffiHandle`: Long,`text`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeWebSocketBridge.handleMap.get(uniffiHandle)
            val makeCall = { -> 
    uniffiObj.`sendText`(FfiConverterString.lift(`text`),)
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
    object sendBinary: UniffiCallbackInterfaceWebSocketBridgeMethod2 {
        override fun callback(`uniffiHandle`: Long,`bytes`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeWebSocketBridge.handleMap.get(uniffiHandle)
            // Binary payloads arrive as a RustBuffer and are lifted to a ByteArray, just as
            // sendText lifts its buffer to a String.
            val makeCall = { -> 
    uniffiObj.`sendBinary`(FfiConverterByteArray.lift(`bytes`),)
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
    object close: UniffiCallbackInterfaceWebSocketBridgeMethod3 {
        override fun callback(`uniffiHandle`: Long,`code`: Int,`reason`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeWebSocketBridge.handleMap.get(uniffiHandle)
            val makeCall = { -> 
    uniffiObj.`close`(FfiConverterInt.lift(`code`),FfiConverterString.lift(`reason`),)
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
    // Runs when Rust drops its reference, removing the mapping so handleMap no longer holds the
    // Kotlin bridge.
    FfiConverterTypeWebSocketBridge.handleMap.remove(handle)
        }
    }

    /**
     * The five callbacks are passed by position, so their order fixes the slot each one fills.
     * This field also keeps the singleton callback objects referenced while Rust may call them.
     */
    internal var vtable = UniffiVTableCallbackInterfaceWebSocketBridge.UniffiByValue(
        connect,
        sendText,
        sendBinary,
        close,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_websocketbridge(vtable)
    }
}
