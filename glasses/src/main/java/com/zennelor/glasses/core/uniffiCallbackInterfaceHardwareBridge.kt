/*
 * Lets Rust code call a Kotlin HardwareBridge implementation through a table of JNA callbacks.
 * Rust holds only a Long handle, and each callback object turns that handle back into the bridge
 * object through FfiConverterTypeHardwareBridge.handleMap. It then decodes the raw buffers and
 * primitives into Kotlin values with the matching FfiConverter, calls the bridge method, and
 * writes any failure into the call status that Rust supplied. All callbacks are gathered in a
 * fixed order into one vtable structure, which register passes to the native library. The last
 * vtable entry removes a handle from the map when Rust frees it.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer
import com.sun.jna.ptr.ByteByReference

// Each callback looks up the HardwareBridge by handle and forwards the call;
// an exception is reported back to Rust with status code 2 and its message.
internal object uniffiCallbackInterfaceHardwareBridge {
    /**
     * Slot 0 of the vtable. The number in each object's interface name matches the position the
     * object takes in the vtable constructor below, so renumbering or reordering these objects has
     * to be done in both places.
     */
    internal object initSdk: UniffiCallbackInterfaceHardwareBridgeMethod0 {
        override fun callback(
            uniffiHandle: Long,
            requestId: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // The handle lookup sits before the try. Only exceptions raised while lifting
            // arguments or inside the bridge call itself are turned into a status. Nothing is
            // returned for this method, so uniffiOutReturn is never written.
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            // The catch covers Exception only, so a JVM Error thrown by the bridge is not
            // converted into a call status.
            try {
                uniffiObj.`initSdk`(
                    FfiConverterString.lift(requestId),
                )
            } catch (e: Exception) {
                // e.toString() gives the exception class name, then a colon and the message when
                // there is one. That whole text is lowered into a RustBuffer and stored as
                // error_buf next to code 2.
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object startRegistration: UniffiCallbackInterfaceHardwareBridgeMethod1 {
        override fun callback(
            uniffiHandle: Long,
            requestId: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // Lifting requestId happens inside the try, so a buffer that fails to decode as a
                // string is reported through the status like any bridge failure.
                uniffiObj.`startRegistration`(
                    FfiConverterString.lift(requestId),
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object createDeviceSession: UniffiCallbackInterfaceHardwareBridgeMethod2 {
        override fun callback(
            uniffiHandle: Long,
            requestId: RustBuffer.ByValue,
            deviceId: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // deviceId is lifted with the optional-string converter, so Rust may omit it and
                // the bridge then receives null. requestId always decodes to a non-null String.
                uniffiObj.`createDeviceSession`(
                    FfiConverterString.lift(requestId),
                    FfiConverterOptionalString.lift(deviceId),
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object startDeviceSession: UniffiCallbackInterfaceHardwareBridgeMethod3 {
        override fun callback(
            uniffiHandle: Long,
            requestId: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // Same single-string shape as initSdk and startRegistration.
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                uniffiObj.`startDeviceSession`(
                    FfiConverterString.lift(requestId),
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object stopDeviceSession: UniffiCallbackInterfaceHardwareBridgeMethod4 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // Takes no arguments beyond the handle. The empty call is still wrapped, so a
                // failure while stopping reaches Rust as status 2.
                uniffiObj.`stopDeviceSession`(
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object openStream: UniffiCallbackInterfaceHardwareBridgeMethod5 {
        override fun callback(
            uniffiHandle: Long,
            requestId: RustBuffer.ByValue,
            config: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // config arrives as a serialized RustBuffer and is decoded by
                // FfiConverterTypeOpenStreamConfig before the bridge sees it, so a malformed
                // config is caught like a bridge exception.
                uniffiObj.`openStream`(
                    FfiConverterString.lift(requestId),
                    FfiConverterTypeOpenStreamConfig.lift(config),
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object closeStream: UniffiCallbackInterfaceHardwareBridgeMethod6 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // Like stopDeviceSession, the native signature carries no buffers here, only the
                // handle, the unused out pointer and the status.
                uniffiObj.`closeStream`(
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object capturePhoto: UniffiCallbackInterfaceHardwareBridgeMethod7 {
        override fun callback(
            uniffiHandle: Long,
            requestId: RustBuffer.ByValue,
            format: RustBuffer.ByValue,
            frameGrab: Byte,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // frameGrab crosses the boundary as a single Byte, because booleans are passed
                // that way, and FfiConverterBoolean.lift maps it back to a Kotlin Boolean. format,
                // by contrast, is decoded from a buffer by the PhotoFormat converter. Arguments
                // are lifted in declaration order, so a failure in an earlier one stops the later
                // ones from being decoded.
                uniffiObj.`capturePhoto`(
                    FfiConverterString.lift(requestId),
                    FfiConverterTypePhotoFormat.lift(format),
                    FfiConverterBoolean.lift(frameGrab),
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object captureVideo: UniffiCallbackInterfaceHardwareBridgeMethod8 {
        override fun callback(
            uniffiHandle: Long,
            requestId: RustBuffer.ByValue,
            config: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // The video config is a buffer-encoded record decoded by
                // FfiConverterTypeVideoCaptureConfig. Its decoding errors surface as status 2
                // alongside errors from the bridge.
                uniffiObj.`captureVideo`(
                    FfiConverterString.lift(requestId),
                    FfiConverterTypeVideoCaptureConfig.lift(config),
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object abortVideoCapture: UniffiCallbackInterfaceHardwareBridgeMethod9 {
        override fun callback(
            uniffiHandle: Long,
            requestId: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // Receives only a request id string, lifted the same way as in the start calls.
                uniffiObj.`abortVideoCapture`(
                    FfiConverterString.lift(requestId),
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object recordAudio: UniffiCallbackInterfaceHardwareBridgeMethod10 {
        override fun callback(
            uniffiHandle: Long,
            requestId: RustBuffer.ByValue,
            config: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // config is decoded by the AudioRecordConfigWire converter, a different type from
                // the video and stream configs above, so each config buffer must be encoded for
                // its own converter.
                uniffiObj.`recordAudio`(
                    FfiConverterString.lift(requestId),
                    FfiConverterTypeAudioRecordConfigWire.lift(config),
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object startSttSession: UniffiCallbackInterfaceHardwareBridgeMethod11 {
        override fun callback(
            uniffiHandle: Long,
            requestId: RustBuffer.ByValue,
            config: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // The STT config follows the same pattern, decoded by
                // FfiConverterTypeSttConfigWire.
                uniffiObj.`startSttSession`(
                    FfiConverterString.lift(requestId),
                    FfiConverterTypeSttConfigWire.lift(config),
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object stopSttSession: UniffiCallbackInterfaceHardwareBridgeMethod12 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // The stop call takes no request id, unlike startSttSession, so nothing in the
                // arguments tells one session from another.
                uniffiObj.`stopSttSession`(
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object speak: UniffiCallbackInterfaceHardwareBridgeMethod13 {
        override fun callback(
            uniffiHandle: Long,
            requestId: RustBuffer.ByValue,
            text: RustBuffer.ByValue,
            config: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // Three buffers are lifted in order: requestId, then text, both plain strings,
                // then config. Passing them to the bridge in a different order would still
                // type-check for the two strings, so their position here has to match the native
                // signature.
                uniffiObj.`speak`(
                    FfiConverterString.lift(requestId),
                    FfiConverterString.lift(text),
                    FfiConverterTypeSpeakConfigWire.lift(config),
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object cancelSpeak: UniffiCallbackInterfaceHardwareBridgeMethod14 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // No arguments and no result. Only an exception changes the call status.
                uniffiObj.`cancelSpeak`(
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object earcon: UniffiCallbackInterfaceHardwareBridgeMethod15 {
        override fun callback(
            uniffiHandle: Long,
            sound: RustBuffer.ByValue,
            volume: Float,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // volume arrives as a primitive Float rather than a RustBuffer, and sound is the
                // only argument decoded from a buffer. This is the one callback without a
                // requestId.
                uniffiObj.`earcon`(
                    FfiConverterTypeEarconSound.lift(sound),
                    FfiConverterFloat.lift(volume),
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object startHardwareObservers: UniffiCallbackInterfaceHardwareBridgeMethod16 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                // Starting and stopping the observers are separate callbacks with no arguments.
                // Each one reports its own exceptions independently.
                uniffiObj.`startHardwareObservers`(
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object stopHardwareObservers: UniffiCallbackInterfaceHardwareBridgeMethod17 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                uniffiObj.`stopHardwareObservers`(
                )
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    /**
     * This is the only callback with a result. Here uniffiOutReturn is a ByteByReference instead
     * of a Pointer.
     */
    internal object hasMicPermission: UniffiCallbackInterfaceHardwareBridgeMethod18 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: ByteByReference,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeHardwareBridge.handleMap.get(uniffiHandle)
            try {
                val uniffiReturnValue = uniffiObj.`hasMicPermission`(
                )
                // The Boolean is lowered to a Byte and written into the out reference only when
                // the bridge returns normally. If it throws, the byte is not set, and the caller
                // has to rely on the status code instead.
                uniffiOutReturn.setValue(FfiConverterBoolean.lower(uniffiReturnValue))
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removing the entry drops the map's reference to the bridge object. After this, a
            // callback that arrives with the same handle can no longer be resolved through
            // handleMap.
            FfiConverterTypeHardwareBridge.handleMap.remove(handle)
        }
    }

    /**
     * The constructor arguments follow slot order, Method0 through Method18 with uniffiFree last,
     * and that order has to match the field layout of UniffiVTableCallbackInterfaceHardwareBridge.
     * Keeping the structure in a field of this singleton keeps it and every callback object
     * strongly reachable, which JNA needs for as long as native code may invoke them.
     */
    internal var vtable: UniffiVTableCallbackInterfaceHardwareBridge.UniffiByValue = UniffiVTableCallbackInterfaceHardwareBridge.UniffiByValue(
        initSdk,
        startRegistration,
        createDeviceSession,
        startDeviceSession,
        stopDeviceSession,
        openStream,
        closeStream,
        capturePhoto,
        captureVideo,
        abortVideoCapture,
        recordAudio,
        startSttSession,
        stopSttSession,
        speak,
        cancelSpeak,
        earcon,
        startHardwareObservers,
        stopHardwareObservers,
        hasMicPermission,
        uniffiFree
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // The vtable is passed by value to the native init function. Rust can dispatch
        // HardwareBridge calls into these callbacks only after this call has run.
        lib.uniffi_zennelor_core_fn_init_callback_vtable_hardwarebridge(vtable)
    }
}
