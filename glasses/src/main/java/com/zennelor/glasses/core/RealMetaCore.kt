/*
 * Wraps a native core object, reached through a JNA Pointer, behind RealMetaCoreInterface so that
 * app code can drive capture, connection, speech, transcription and audio features and can forward
 * platform events into it. Every method follows the same path: callWithPointer raises a shared
 * call counter, hands its block a handle from uniffiClonePointer, and the block lowers Kotlin
 * arguments through FfiConverter objects into a function on UniffiLib.INSTANCE. Plain methods run
 * that call inside uniffiRustCall and lift the return value, while suspend methods only start a
 * native future inside callWithPointer and then let uniffiRustCallAsync poll, complete, lift and
 * free it. The counter, wasDestroyed and the cleanable registered with UniffiLib.CLEANER together
 * decide when the native object is freed: after destroy or close once no call is in flight, or
 * through the cleanable.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Open, with the pointer and cleanable kept protected, so subclasses can reach them; Disposable
 * and AutoCloseable both end in destroy.
 */
open class RealMetaCore: Disposable, AutoCloseable, RealMetaCoreInterface
{

    // Adopts an existing native handle; from here on the clean action registered below is what
    // frees it.
    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The action is given the pointer, not this, so the registration does not keep the wrapper
        // reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    constructor(noPointer: NoPointer) {
        // The pointer is set to null first, so the clean action registered next captures null and
        // does nothing when run; later method calls fail at the pointer!! in uniffiClonePointer.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Create a new core instance.
     */
    constructor(bridge: HardwareBridge, events: TransportEventObserver) :
        this(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_constructor_realmetacore_new(
        FfiConverterTypeHardwareBridge.lower(bridge),
        FfiConverterTypeTransportEventObserver.lower(events),
        _status)
}
    )

    // Null only for objects built with NoPointer; it is a val and is never reassigned after
    // construction.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Flipped once by destroy so that repeated destroy or close calls give up the owner's count
    // only once.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the owner's own reference, and each running callWithPointer adds 1 while it
    // runs. At 0 the native object is cleaned and no new calls are accepted.
    private val callCounter: AtomicLong = AtomicLong(1L)

    // Drops the owner's reference. Example: with no call running, 1 becomes 0 and clean runs here;
    // with one call running, 2 becomes 1, and that call's finally block cleans when it drops to 0.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Delegates to destroy, so closing in a use block and calling destroy directly share the same
    // single-decrement guard.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Keeps the native object alive while block runs: the count goes up before a handle is taken
    // and comes down in finally, even if block throws. Being inline, the block's result and
    // exceptions pass straight to the caller.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Read, check, then compareAndSet; if another thread changed the count in between, the
            // loop reads again instead of adding to a stale value.
            val c = this.callCounter.get()
            // A count of 0 means destroy already gave up the last reference and clean has run or
            // is running, so the handle must not be used.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping to a negative value, which would break the zero test that
            // triggers cleanup.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block gets a handle from uniffiClonePointer rather than the stored pointer. For
            // a NoPointer object this throws before block runs, and the finally still balances the
            // count.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached when destroy ran while this call was in flight, so the last call to
                // finish performs the clean.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * Runs when the cleanable is cleaned and frees the native object through the free
         * function, with the status handled by uniffiRustCall.
         */
        override fun run() {
            // A null pointer, from the NoPointer constructor, means there is nothing native to
            // free.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_free_realmetacore(ptr, status)
                }
            }
        }
    }

    // Asks the native side for a fresh handle to the same object on each call. In this class only
    // callWithPointer calls it, so the counter guards the stored pointer while the clone is made.
    fun uniffiClonePointer(): Pointer {
        // pointer!! throws NullPointerException for an object built with NoPointer.
        return uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_clone_realmetacore(pointer!!, status)
}
    }



    
// callWithPointer covers only the native call that starts the future and returns its handle. The
// count is therefore released before the coroutine suspends, and the waiting is done by
// uniffiRustCallAsync.
override suspend fun `abortCaptureVideo`() {
        // The void poll, complete and free functions match a call with no return value, and the
        // lift step yields Unit.
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_abort_capture_video(
        it,
        )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    
// Synchronous: uniffiRustCall supplies the status out-parameter, and the raw value is lifted into
// CameraStreamState only after callWithPointer has released the count.
override fun `cameraStreamState`(): CameraStreamState {
            return FfiConverterTypeCameraStreamState.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_camera_stream_state(
        it,
         _status)
}
    }
    )
    }
    
// Has no result, so nothing is lifted; the status still goes through uniffiRustCall.
override fun `cancelSpeak`() {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_cancel_speak(
        it,
         _status)
}
    }
    }
    
    
// Resolution, format and the Boolean are lowered before the future starts. The result comes back
// as a rust_buffer and is lifted into RealMetaCapturePhotoResult when the future completes.
override suspend fun `capturePhoto`(`resolution`: Resolution, `format`: PhotoFormat, `dedicatedCapture`: Boolean) : RealMetaCapturePhotoResult {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_capture_photo(
        it,
        FfiConverterTypeResolution.lower(`resolution`),FfiConverterTypePhotoFormat.lower(`format`),FfiConverterBoolean.lower(`dedicatedCapture`),
        )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeRealMetaCapturePhotoResult.lift(it) },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    
// maxDurationSeconds goes through FfiConverterOptionalInt, so null reaches the native side as an
// absent value rather than a number; frameRate uses the plain Int converter and must be given.
override suspend fun `captureVideo`(`maxDurationSeconds`: kotlin.Int?, `includeAudio`: Boolean, `format`: VideoFormat, `resolution`: Resolution, `frameRate`: kotlin.Int) : RealMetaCaptureVideoResult {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_capture_video(
        it,
        FfiConverterOptionalInt.lower(`maxDurationSeconds`),FfiConverterBoolean.lower(`includeAudio`),FfiConverterTypeVideoFormat.lower(`format`),FfiConverterTypeResolution.lower(`resolution`),FfiConverterInt.lower(`frameRate`),
        )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeRealMetaCaptureVideoResult.lift(it) },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    
    
// deviceId may be null. The outcome is lifted from the buffer as an optional ConnectError, so a
// failure reported that way comes back as a return value, not as an exception.
override suspend fun `connect`(`deviceId`: kotlin.String?) : ConnectError? {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_connect(
        it,
        FfiConverterOptionalString.lower(`deviceId`),
        )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeConnectError.lift(it) },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    
// Same flow and result type as connect, with an extra autoReload flag lowered as a Boolean.
override suspend fun `connectInternal`(`deviceId`: kotlin.String?, `autoReload`: Boolean) : ConnectError? {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_connect_internal(
        it,
        FfiConverterOptionalString.lower(`deviceId`),FfiConverterBoolean.lower(`autoReload`),
        )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeConnectError.lift(it) },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    
    
// A void future like abortCaptureVideo; the coroutine resumes with Unit when the native future
// completes.
override suspend fun `disconnect`()  {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_disconnect(
        it,
        )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    
// volume is lowered as a Float with no range check on this side.
override fun `earcon`(`sound`: EarconSound, `volume`: kotlin.Float)
    {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_earcon(
        it,
        FfiConverterTypeEarconSound.lower(`sound`),FfiConverterFloat.lower(`volume`),
         _status)
}
    }
    
    }
    
    
// The nullable deviceId goes through the optional String converter, and the native future has no
// result to lift.
override suspend fun `ensureCaptureSessionSelfHeal`(`deviceId`: kotlin.String?)  {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_ensure_capture_session_self_heal(
        it,
        FfiConverterOptionalString.lower(`deviceId`),
        )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    
// The native value is turned into a Kotlin Boolean by FfiConverterBoolean.lift after the count is
// released.
override fun `isCameraPaused`(): kotlin.Boolean {
            return FfiConverterBoolean.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_is_camera_paused(
        it,
         _status)
}
    }
    )
    }
    
// The on* methods forward platform events into the native core synchronously, each inside its own
// callWithPointer, so after destroy they throw IllegalStateException.
override fun `onAppLifecycleChanged`(`toState`: AppLifecycleState) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_app_lifecycle_changed(
        it,
        FfiConverterTypeAppLifecycleState.lower(`toState`),
         _status)
}
    }
    }
    
// Carries the requestId of an earlier request with an optional recording and an optional error,
// each lowered separately; this side does not check which of the two is set.
override fun `onAudioRecorded`(`requestId`: kotlin.String, `recording`: AudioRecording?, `error`: BridgeError?) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_audio_recorded(
        it,
        FfiConverterString.lower(`requestId`),FfiConverterOptionalTypeAudioRecording.lower(`recording`),FfiConverterOptionalTypeBridgeError.lower(`error`),
         _status)
}
    }
    }
    
// Both values are lowered by their own converters in the order the native function takes them.
override fun `onAudioRouteChanged`(`newRoute`: AudioRoute, `reason`: AudioRouteChangeReason) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_audio_route_changed(
        it,
        FfiConverterTypeAudioRoute.lower(`newRoute`),FfiConverterTypeAudioRouteChangeReason.lower(`reason`),
         _status)
}
    }
    }
    
// Passes only the handle; there is no payload.
override fun `onBatteryLow`() {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_battery_low(
        it,
         _status)
}
    }
    }
    
// phoneNumber may be null and is lowered as an absent value.
override fun `onCallStateChanged`(`state`: CallState, `phoneNumber`: kotlin.String?) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_call_state_changed(
        it,
        FfiConverterTypeCallState.lower(`state`),FfiConverterOptionalString.lower(`phoneNumber`),
         _status)
}
    }
    }
    
// A null device is lowered through the optional DeviceInfo converter.
override fun `onDeviceReachabilityChanged`(`device`: DeviceInfo?) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_device_reachability_changed(
        it,
        FfiConverterOptionalTypeDeviceInfo.lower(`device`),
         _status)
}
    }
    }
    
// Same requestId-plus-optional-result shape as onAudioRecorded, with DeviceSessionError as the
// error type.
override fun `onDeviceSessionCreated`(`requestId`: kotlin.String, `info`: DeviceInfo?, `error`: DeviceSessionError?) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_device_session_created(
        it,
        FfiConverterString.lower(`requestId`),FfiConverterOptionalTypeDeviceInfo.lower(`info`),FfiConverterOptionalTypeDeviceSessionError.lower(`error`),
         _status)
}
    }
    }
    
// Reports only an optional error for requestId; no DeviceInfo is passed here.
override fun `onDeviceSessionStarted`(`requestId`: kotlin.String, `error`: DeviceSessionError?) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_device_session_started(
        it,
        FfiConverterString.lower(`requestId`),FfiConverterOptionalTypeDeviceSessionError.lower(`error`),
         _status)
}
    }
    }
    
// The whole DeviceState value is lowered in one call.
override fun `onDeviceStateChanged`(`state`: DeviceState) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_device_state_changed(
        it,
        FfiConverterTypeDeviceState.lower(`state`),
         _status)
}
    }
    }
    
// Like onBatteryLow, a payload-free event.
override fun `onHingesClosed`() {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_hinges_closed(
        it,
         _status)
}
    }
    }
    
// packageName is required, while title and body may each be null.
override fun `onPhoneNotification`(`packageName`: kotlin.String, `title`: kotlin.String?, `body`: kotlin.String?) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_phone_notification(
        it,
        FfiConverterString.lower(`packageName`),FfiConverterOptionalString.lower(`title`),FfiConverterOptionalString.lower(`body`),
         _status)
}
    }
    }
    
// Pairs requestId with an optional photo and an optional BridgeError.
override fun `onPhotoCaptured`(`requestId`: kotlin.String, `photo`: CapturedPhoto?, `error`: BridgeError?) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_photo_captured(
        it,
        FfiConverterString.lower(`requestId`),FfiConverterOptionalTypeCapturedPhoto.lower(`photo`),FfiConverterOptionalTypeBridgeError.lower(`error`),
         _status)
}
    }
    }
    
// Unlike the other request callbacks, outcome is required rather than nullable.
override fun `onRegistrationResult`(`requestId`: kotlin.String, `outcome`: RegistrationOutcome) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_registration_result(
        it,
        FfiConverterString.lower(`requestId`),FfiConverterTypeRegistrationOutcome.lower(`outcome`),
         _status)
}
    }
    }
    
// The requestId-and-optional-BridgeError shape repeats in onSpeakCompleted, onStreamOpened and
// onSttStarted.
override fun `onSdkInitResult`(`requestId`: kotlin.String, `error`: BridgeError?) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_sdk_init_result(
        it,
        FfiConverterString.lower(`requestId`),FfiConverterOptionalTypeBridgeError.lower(`error`),
         _status)
}
    }
    }
    
override fun `onSpeakCompleted`(`requestId`: kotlin.String, `error`: BridgeError?) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_speak_completed(
        it,
        FfiConverterString.lower(`requestId`),FfiConverterOptionalTypeBridgeError.lower(`error`),
         _status)
}
    }
    }
    
override fun `onStreamOpened`(`requestId`: kotlin.String, `error`: BridgeError?) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_stream_opened(
        it,
        FfiConverterString.lower(`requestId`),FfiConverterOptionalTypeBridgeError.lower(`error`),
         _status)
}
    }
    }
    
// Forwards the new StreamState; nothing comes back.
override fun `onStreamStateChanged`(`state`: StreamState) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_stream_state_changed(
        it,
        FfiConverterTypeStreamState.lower(`state`),
         _status)
}
    }
    }
    
override fun `onSttStarted`(`requestId`: kotlin.String, `error`: BridgeError?) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_stt_started(
        it,
        FfiConverterString.lower(`requestId`),FfiConverterOptionalTypeBridgeError.lower(`error`),
         _status)
}
    }
    }
    
// severity is required and lowered by its own converter.
override fun `onThermalAlert`(`severity`: ThermalSeverity) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_thermal_alert(
        it,
        FfiConverterTypeThermalSeverity.lower(`severity`),
         _status)
}
    }
    }
    
// Both source and transcript are required values.
override fun `onTranscript`(`source`: TranscriptSource, `transcript`: Transcript) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_transcript(
        it,
        FfiConverterTypeTranscriptSource.lower(`source`),FfiConverterTypeTranscript.lower(`transcript`),
         _status)
}
    }
    }
    
// The error arrives as a value to forward, not as a thrown exception.
override fun `onTransportError`(`error`: TransportError) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_transport_error(
        it,
        FfiConverterTypeTransportError.lower(`error`),
         _status)
}
    }
    }
    
// Pairs requestId with an optional video and an optional BridgeError.
override fun `onVideoCaptured`(`requestId`: kotlin.String, `video`: CapturedVideo?, `error`: BridgeError?) {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_on_video_captured(
        it,
        FfiConverterString.lower(`requestId`),FfiConverterOptionalTypeCapturedVideo.lower(`video`),FfiConverterOptionalTypeBridgeError.lower(`error`),
         _status)
}
    }
    }
    
    
// Both limits are optional, using the optional Int and Double converters, while quality must be
// given; the result is lifted into RealMetaRecordAudioResult.
override suspend fun `recordAudio`(`maxDurationSeconds`: kotlin.Int?, `silenceTimeoutSeconds`: kotlin.Double?, `quality`: AudioQuality) : RealMetaRecordAudioResult {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_record_audio(
        it,
        FfiConverterOptionalInt.lower(`maxDurationSeconds`),FfiConverterOptionalDouble.lower(`silenceTimeoutSeconds`),FfiConverterTypeAudioQuality.lower(`quality`),
        )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeRealMetaRecordAudioResult.lift(it) },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    
// Only starts a native shutdown future. It leaves wasDestroyed and the owner's count untouched, so
// destroy or close is still needed to release the native object.
override suspend fun `shutdown`()  {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_shutdown(
        it,
        )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    
    
// All six arguments are lowered before the future starts; waitForCompletion is only passed
// through, and the coroutine resumes whenever the native future completes.
override suspend fun `speak`(`text`: kotlin.String, `voice`: kotlin.String?, `rate`: kotlin.Double, `pitch`: kotlin.Double, `volume`: kotlin.Double, `waitForCompletion`: Boolean) : RealMetaSpeakResult {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_speak(
        it,
        FfiConverterString.lower(`text`),FfiConverterOptionalString.lower(`voice`),FfiConverterDouble.lower(`rate`),FfiConverterDouble.lower(`pitch`),FfiConverterDouble.lower(`volume`),FfiConverterBoolean.lower(`waitForCompletion`),
        )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeRealMetaSpeakResult.lift(it) },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    
// sink is lowered for the native side to call back into, and the returned String is lifted after
// the count is released.
override fun `startTranscriptionStream`(`language`: kotlin.String, `partial`: Boolean, `sink`: TranscriptSink): kotlin.String {
            return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_start_transcription_stream(
        it,
        FfiConverterString.lower(`language`),FfiConverterBoolean.lower(`partial`),FfiConverterTypeTranscriptSink.lower(`sink`),
         _status)
}
    }
    )
    }
    
    
// streamId is lowered as a required String; the call returns nothing.
override fun `stopTranscriptionStream`(`streamId`: kotlin.String)
    {
            callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realmetacore_stop_transcription_stream(
        it,
        FfiConverterString.lower(`streamId`),
         _status)
}
    }
    
    }
    
    
    
    // Empty, but it lets code elsewhere attach extension members to RealMetaCore.Companion.
    companion object
}
