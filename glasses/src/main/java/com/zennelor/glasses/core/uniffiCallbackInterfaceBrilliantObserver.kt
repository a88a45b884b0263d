/*
 * Receives calls from the Rust core meant for a Kotlin BrilliantObserver and forwards them to that
 * Kotlin object. Each nested object fills one slot of the callback vtable. It looks up the
 * observer by the Long handle Rust passes, lifts the RustBuffer argument into a Kotlin value with
 * the matching FfiConverter, and calls the observer method. A thrown Exception is reported back
 * through the call status. The slots and uniffiFree are packed in a fixed order into vtable, which
 * register hands to the native library so Rust can invoke them.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

// Callback interface vtable methods.
internal object
    uniffiCallbackInterfaceBrilliantObserver {
    // Slot 0 receives state changes as a serialized buffer and lifts them to LinkState before the
    // observer sees them.
    object onStateChanged : UniffiCallbackInterfaceBrilliantObserverMethod0 {
        override fun callback(
            uniffiHandle: Long,
            state: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // The handle is the key under which the observer was stored in handleMap. This lookup
            // sits outside the try, so only failures from lifting or from the observer call are
            // turned into a call status.
            val uniffiObj = FfiConverterTypeBrilliantObserver.handleMap.get(uniffiHandle)
            // Lifting happens inside makeCall, so a buffer that makes lift throw is caught below
            // just like an exception from the observer.
            val makeCall = { -> uniffiObj.onStateChanged(
                FfiConverterTypeLinkState.lift(state),
            )
            }
            // The observer method returns Unit, so nothing is written through uniffiOutReturn.
            val writeReturn = { _: Unit -> Unit }
            try {
                // On success this code leaves uniffiCallStatus exactly as Rust passed it in.
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Any Exception is reported as code 2, with its toString text (class name plus
                // message) lowered into a RustBuffer for Rust to read, instead of letting it cross
                // the native boundary.
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
         }
    }
    // Slot 1 lifts the photo buffer into a ByteArray and then follows the same lookup, call and
    // error path as onStateChanged.
    object onPhoto : UniffiCallbackInterfaceBrilliantObserverMethod1 {
        override fun callback(
            uniffiHandle: Long,
            jpeg: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBrilliantObserver.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.onPhoto(
                FfiConverterByteArray.lift(jpeg),
            )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
         }
    }
    // Slots 2 and 3 both lift PCM bytes into a ByteArray and differ only in which observer method
    // receives them.
    object onAudio : UniffiCallbackInterfaceBrilliantObserverMethod2 {
        override fun callback(
            uniffiHandle: Long,
            pcm: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBrilliantObserver.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.onAudio(
                FfiConverterByteArray.lift(pcm),
            )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
         }
    }
    object onAudioChunk : UniffiCallbackInterfaceBrilliantObserverMethod3 {
        override fun callback(
            uniffiHandle: Long,
            pcm: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBrilliantObserver.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.onAudioChunk(
                FfiConverterByteArray.lift(pcm),
            )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
         }
    }
    // Slot 4 carries no payload, so the native signature has only the handle, the out pointer and
    // the status.
    object onTap : UniffiCallbackInterfaceBrilliantObserverMethod4 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBrilliantObserver.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.onTap(
            )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
         }
    }
    // Slot 5 lifts its buffer into a ClickAction value.
    object onClick : UniffiCallbackInterfaceBrilliantObserverMethod5 {
        override fun callback(
            uniffiHandle: Long,
            kind: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBrilliantObserver.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.onClick(
                FfiConverterTypeClickAction.lift(kind),
            )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
         }
    }
    // Slot 6 hands the data to the observer as raw bytes, with no decoding done here.
    object onImu : UniffiCallbackInterfaceBrilliantObserverMethod6 {
        override fun callback(
            uniffiHandle: Long,
            data: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBrilliantObserver.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.onImu(
                FfiConverterByteArray.lift(data),
            )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
         }
    }
    // Slot 7 lifts its buffer into a FocusStep value.
    object onFocusStep : UniffiCallbackInterfaceBrilliantObserverMethod7 {
        override fun callback(
            uniffiHandle: Long,
            step: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBrilliantObserver.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.onFocusStep(
                FfiConverterTypeFocusStep.lift(step),
            )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
         }
    }
    // Slots 8 and 9 lift their buffers into Strings, the device log line and the handshake failure
    // reason.
    object onDeviceLog : UniffiCallbackInterfaceBrilliantObserverMethod8 {
        override fun callback(
            uniffiHandle: Long,
            line: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBrilliantObserver.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.onDeviceLog(
                FfiConverterString.lift(line),
            )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
         }
    }
    object onHandshakeFailed : UniffiCallbackInterfaceBrilliantObserverMethod9 {
        override fun callback(
            uniffiHandle: Long,
            reason: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeBrilliantObserver.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.onHandshakeFailed(
                FfiConverterString.lift(reason),
            )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
         }
    }
    // Rust calls this with a handle it no longer needs. Removing the entry releases the observer
    // from handleMap, and afterwards that handle no longer resolves to it here.
    object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeBrilliantObserver.handleMap.remove(handle)
        }
    }

    // The arguments are positional: entries follow the Method0 through Method9 numbering, with the
    // free callback last, and must keep that order to fill the matching vtable slots. The vtable
    // is held in a field of this object so the structure and its callback objects stay referenced
    // while native code can use them.
    internal var vtable: UniffiVTableCallbackInterfaceBrilliantObserver.UniffiByValue = UniffiVTableCallbackInterfaceBrilliantObserver.UniffiByValue(
        onStateChanged,
        onPhoto,
        onAudio,
        onAudioChunk,
        onTap,
        onClick,
        onImu,
        onFocusStep,
        onDeviceLog,
        onHandshakeFailed,
        uniffiFree,
    )
    
    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // Rust can reach these observer methods only after this call hands the vtable to the
        // native library.
        lib.uniffi_zennelor_core_fn_init_callback_vtable_brilliantobserver(vtable)
    }
}
