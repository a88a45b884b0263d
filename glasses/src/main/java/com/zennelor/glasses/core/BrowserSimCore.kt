/*
 * Wraps a native Rust object, held through a JNA pointer, and exposes its operations as Kotlin
 * methods. Each method converts its arguments with a converter's lower, calls a UniffiLib function
 * on a cloned pointer, and lifts the reply back into Kotlin types. An atomic call counter and a
 * cleaner registration share control of the object's lifetime. The counter starts at 1 for the
 * object itself and rises by one for each call in progress, and whichever decrement reaches zero
 * runs the clean action that frees the Rust object. Suspend methods start a Rust future and give
 * its poll, complete and free functions to uniffiRustCallAsync, which turns it into a result.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Acts both as the interface implementation and as the owner of the native handle, so callers
 * release it through destroy, close or use {}.
 */
open class BrowserSimCore: Disposable, AutoCloseable, BrowserSimCoreInterface
{

    // Takes over an existing native pointer; the other constructors all end up here or in the
    // fake-object constructor.
    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The action is a separate class that holds only the pointer, so registering it does not
        // keep this wrapper reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With a null pointer, any method that reaches uniffiClonePointer fails on pointer!! with
        // a NullPointerException.
        this.pointer = null
        // The pointer was just set to null, so the registered action's run does nothing and no
        // native free is attempted.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Creates a new sim backed by a freshly constructed Rust object.
     */constructor(bridge: WebSocketBridge, events: TransportEventObserver, log: LogSink, clock: Clock, config: BrowserSimConfig) :
        this(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_constructor_browsersimcore_new(
        FfiConverterTypeWebSocketBridge.lower(bridge),
        FfiConverterTypeTransportEventObserver.lower(events),
        FfiConverterTypeLogSink.lower(log),
        FfiConverterTypeClock.lower(clock),
        FfiConverterTypeBrowserSimConfig.lower(config),_status)
}
    )

    // Null only for fake objects; never reassigned, and each method call uses a clone of it
    // instead of the pointer itself.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Guards destroy so that the creation-time count of 1 is released at most once, however many
    // times destroy or close are called.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference; 0 means the native object has been freed or is
    // being freed, and new calls are refused.
    private val callCounter: AtomicLong = AtomicLong(1)

    // If a call is running, destroy only lowers the count, and that call's own final decrement
    // frees the object. Example: the count is 2 during a call, destroy drops it to 1, and the call
    // ends at 0 and cleans.
    open override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no call holds the count, so freeing here cannot race an
                // in-flight native call.
                cleanable.clean()
            }
        }
    }

    // Lets the object be used with use {} or try-with-resources; the release logic is the same as
    // destroy.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Pins the native object for the length of block. The increment happens before the pointer is
    // cloned and the decrement after block returns or throws, so the count never reaches 0 while
    // block runs.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Read, check, then compareAndSet. If another thread changes the count between the
            // read and the set, the loop reads it again, so a destroy cannot slip in after the
            // zero check.
            val c = this.callCounter.get()
            // The count has already reached zero, so the clean action may have freed the Rust
            // object; calling through would use a freed pointer.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping to a negative number, which would break the zero test used
            // to decide when to free.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a pointer from the clone function, not the stored one; the
            // finally below runs on both return and exception.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in progress, this decrement is the last one
                // and frees the object here rather than in destroy.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * Runs at most once per registration through cleanable.clean(), called from destroy or
         * callWithPointer when the count reaches zero.
         */
        override fun run() {
            // A null pointer, from the fake-object constructor, skips the native free entirely.
            pointer?.let { ptr ->
                uniffiRustCall() { status ->
                    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_free_browsersimcore(ptr, status)
                }
            }
        }
    }

    // Each call asks Rust for a new pointer to the same object; only callWithPointer uses it here,
    // while the count is raised.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_clone_browsersimcore(pointer!!, status)
        }
    }

    
    // Resolves to Unit once the Rust future finishes; there is no result buffer, so the void
    // variants of the future functions are used.
    override suspend fun abortCaptureVideo()
        { 
        // callWithPointer covers only the call that creates the future. The count drops back
        // before the future is polled, so waiting on the result does not itself hold the count.
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_abort_capture_video(
        it,
        
    )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error handler
        UniffiNullRustCallStatusErrorHandler,
        )
    }

    
    
    // Synchronous pattern: uniffiRustCall supplies the status out-parameter and checks it, and the
    // returned buffer is then lifted into a CameraStreamState.
    override fun cameraStreamState(): CameraStreamState {
            return FfiConverterTypeCameraStreamState.lift(
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_camera_stream_state(
        it,
        
        _status)
}
}
    )
    }
    
    
    // Expression body that returns whatever callWithPointer returns; no value is lifted from Rust.
    override fun cancelSpeak()
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_cancel_speak(
        it,
        
        _status)
}
}
    

    
    // The three arguments are lowered in declaration order; the reply arrives as a buffer, so the
    // rust_buffer future functions are used and CapturePhotoResult lifts it.
    override suspend fun capturePhoto(resolution: Resolution, format: PhotoFormat, dedicatedCapture: Boolean) : CapturePhotoResult {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_capture_photo(
        it,
        FfiConverterTypeResolution.lower(resolution),FfiConverterTypePhotoFormat.lower(format),FfiConverterBoolean.lower(dedicatedCapture),
    )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeCapturePhotoResult.lift(it) },
        
        // Error handler
        UniffiNullRustCallStatusErrorHandler,
        )
    }

    
    
    // A null maxDurationSeconds is lowered as an empty optional, not as a number, so the Rust side
    // receives no limit value.
    override suspend fun captureVideo(maxDurationSeconds: kotlin.Int?, includeAudio: Boolean, format: VideoFormat) : CaptureVideoResult {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_capture_video(
        it,
        FfiConverterOptionalInt.lower(maxDurationSeconds),FfiConverterBoolean.lower(includeAudio),FfiConverterTypeVideoFormat.lower(format),
    )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeCaptureVideoResult.lift(it) },
        
        // Error handler
        UniffiNullRustCallStatusErrorHandler,
        )
    }

    
    
    // A failure comes back as the returned ConnectError value, not as an exception, because the
    // null error handler maps no error type. A null mcpInstallId is passed as an empty optional.
    override suspend fun connect(mcpInstallId: kotlin.String?) : ConnectError? {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_connect(
        it,
        FfiConverterOptionalString.lower(mcpInstallId),
    )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeConnectError.lift(it) },
        
        // Error handler
        UniffiNullRustCallStatusErrorHandler,
        )
    }

    
    
    // Returns null when the Rust side returns an empty optional string.
    override fun currentSessionUrl(): kotlin.String? {
            return FfiConverterOptionalString.lift(
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_current_session_url(
        it,
        
        _status)
}
}
    )
    }
    
    
    // Same optional-string lift as currentSessionUrl; null when Rust returns none.
    override fun deviceModelId(): kotlin.String? {
            return FfiConverterOptionalString.lift(
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_device_model_id(
        it,
        
        _status)
}
}
    )
    }
    
    
    // Same optional-string lift as currentSessionUrl; null when Rust returns none.
    override fun deviceVendor(): kotlin.String? {
            return FfiConverterOptionalString.lift(
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_device_vendor(
        it,
        
        _status)
}
}
    )
    }
    
    
    // Synchronous call with no result. It does not touch callCounter or the cleaner, so the
    // wrapper stays usable afterwards.
    override fun disconnect()
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_disconnect(
        it,
        
        _status)
}
}
    
    // Volume is lowered as a Float without any range check on the Kotlin side.
    override fun earcon(sound: EarconSound, volume: kotlin.Float)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_earcon(
        it,FfiConverterTypeEarconSound.lower(sound),FfiConverterFloat.lower(volume),
        _status)
}
}
    

    
    override fun isCameraPaused(): kotlin.Boolean {
            return FfiConverterBoolean.lift(
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_is_camera_paused(
        it,
        
        _status)
}
}
    )
    }
    
    
    // The byte array is copied into its lowered form before the call; nothing is returned.
    override fun onBinary(bytes: kotlin.ByteArray)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_on_binary(
        it,FfiConverterByteArray.lower(bytes),
        _status)
}
}
    
    // Passes the close code and reason through unchanged.
    override fun onClosed(code: kotlin.Int, reason: kotlin.String)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_on_closed(
        it,FfiConverterInt.lower(code),FfiConverterString.lower(reason),
        _status)
}
}
    
    // Both strings are lowered as required, non-null values.
    override fun onFailure(code: kotlin.String, message: kotlin.String)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_on_failure(
        it,FfiConverterString.lower(code),FfiConverterString.lower(message),
        _status)
}
}
    
    // Carries no arguments besides the cloned pointer.
    override fun onOpen()
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_on_open(
        it,
        
        _status)
}
}
    
    // The text is lowered as one string with no parsing on the Kotlin side.
    override fun onText(text: kotlin.String)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_on_text(
        it,FfiConverterString.lower(text),
        _status)
}
}
    

    
    // Both limits are optional, and each null is lowered as an empty optional independently;
    // quality is always required.
    override suspend fun recordAudio(maxDurationSeconds: kotlin.Int?, silenceTimeoutSeconds: kotlin.Double?, quality: AudioQuality) : RecordAudioResult {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_record_audio(
        it,
        FfiConverterOptionalInt.lower(maxDurationSeconds),FfiConverterOptionalDouble.lower(silenceTimeoutSeconds),FfiConverterTypeAudioQuality.lower(quality),
    )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeRecordAudioResult.lift(it) },
        
        // Error handler
        UniffiNullRustCallStatusErrorHandler,
        )
    }

    
    
    // The payload is lowered as a plain string; this method does not check that it is JSON.
    override fun sendOutbound(payloadJson: kotlin.String)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_send_outbound(
        it,FfiConverterString.lower(payloadJson),
        _status)
}
}
    
    // Sample rate and PCM bytes are passed through without validation or resampling here.
    override fun sendOutgoingAudioChunk(sampleRate: kotlin.Int, pcmBytes: kotlin.ByteArray)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_send_outgoing_audio_chunk(
        it,FfiConverterInt.lower(sampleRate),FfiConverterByteArray.lower(pcmBytes),
        _status)
}
}
    
    // Passing null lowers an empty optional, distinct from an empty string.
    override fun setSessionUrl(url: kotlin.String?)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_set_session_url(
        it,FfiConverterOptionalString.lower(url),
        _status)
}
}
    
    // A native call only. Unlike destroy it leaves callCounter and the cleaner alone, so the Rust
    // object stays allocated until destroy or close.
    override fun shutdown()
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_shutdown(
        it,
        
        _status)
}
}
    
    
    // Six arguments are lowered in declaration order; only voice is optional.
    override suspend fun speak(text: kotlin.String, voice: kotlin.String?, rate: kotlin.Double, pitch: kotlin.Double, volume: kotlin.Double, waitForCompletion: Boolean) : SpeakResult {
        return uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_speak(
        it,
        FfiConverterString.lower(text),FfiConverterOptionalString.lower(voice),FfiConverterDouble.lower(rate),FfiConverterDouble.lower(pitch),FfiConverterDouble.lower(volume),FfiConverterBoolean.lower(waitForCompletion),
    )
},
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeSpeakResult.lift(it) },
        
        // Error handler
        UniffiNullRustCallStatusErrorHandler,
        )
    }

    
    
    // The sink object is lowered and handed to Rust; the returned string is lifted and is the kind
    // of value stopAudioStream takes as streamId.
    override fun startAudioStream(chunkMillis: kotlin.Int, sampleRate: kotlin.Int, sink: AudioChunkSink): kotlin.String {
            return FfiConverterString.lift(
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_start_audio_stream(
        it,FfiConverterInt.lower(chunkMillis),FfiConverterInt.lower(sampleRate),FfiConverterTypeAudioChunkSink.lower(sink),
        _status)
}
}
    )
    }
    
    
    // Same shape as startAudioStream: language and partial are lowered, the sink is handed over,
    // and a string comes back.
    override fun startTranscriptionStream(language: kotlin.String, partial: kotlin.Boolean, sink: TranscriptSink): kotlin.String {
            return FfiConverterString.lift(
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_start_transcription_stream(
        it,FfiConverterString.lower(language),FfiConverterBoolean.lower(partial),FfiConverterTypeTranscriptSink.lower(sink),
        _status)
}
}
    )
    }
    
    
    // Same shape as startAudioStream, with frame rate and resolution lowered before the sink.
    override fun startVideoStream(frameRate: kotlin.Int, resolution: Resolution, sink: VideoFrameSink): kotlin.String {
            return FfiConverterString.lift(
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_start_video_stream(
        it,FfiConverterInt.lower(frameRate),FfiConverterTypeResolution.lower(resolution),FfiConverterTypeVideoFrameSink.lower(sink),
        _status)
}
}
    )
    }
    
    
    // Takes a streamId string, like the one returned by startAudioStream, lowered unchanged.
    override fun stopAudioStream(streamId: kotlin.String)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_stop_audio_stream(
        it,FfiConverterString.lower(streamId),
        _status)
}
}
    
    // Takes a streamId string, like the one returned by startTranscriptionStream.
    override fun stopTranscriptionStream(streamId: kotlin.String)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_stop_transcription_stream(
        it,FfiConverterString.lower(streamId),
        _status)
}
}
    
    // Takes a streamId string, like the one returned by startVideoStream.
    override fun stopVideoStream(streamId: kotlin.String)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_browsersimcore_stop_video_stream(
        it,FfiConverterString.lower(streamId),
        _status)
}
}
    
    

    
    
    companion object
    

}
