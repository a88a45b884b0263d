/*
 * Passes video frames from Rust to a Kotlin sink. onVideoFrame finds the sink in
 * FfiConverterTypeVideoFrameSink.handleMap using its handle, then passes it the timestamp, width,
 * height and frame bytes. uniffiFree drops the handle once Rust releases it.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

@Suppress("UNUSED_PARAMETER")
object uniffiCallbackInterfaceVideoFrameSink {
    object onVideoFrame: UniffiCallbackInterfaceVideoFrameSinkMethod0 {
        override fun callback(`uniffiHandle`: Long,`timestampMs`: Long,`width`: Int,`height`: Int,`data`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeVideoFrameSink.handleMap.get(uniffiHandle)
            val makeCall = { -> 
    uniffiObj.`onVideoFrame`(FfiConverterLong.lift(`timestampMs`),FfiConverterInt.lift(`width`),FfiConverterInt.lift(`height`),FfiConverterByteArray.lift(`data`),)
            }
            // onVideoFrame returns Unit, so a successful call writes nothing back to Rust.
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
    FfiConverterTypeVideoFrameSink.handleMap.remove(handle)
        }
    }

    /**
     * Entries are given by position, so their order decides which vtable slot each callback fills.
     */
    internal var vtable = UniffiVTableCallbackInterfaceVideoFrameSink.UniffiByValue(
        onVideoFrame,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_zennelor_core_fn_init_callback_vtable_videoframesink(vtable)
    }
}
