/*
 * Binds the native zennelor_core library through JNA and loads it once, on first use, checking
 * compatibility and installing callback tables before any caller gets the handle. Kotlin reaches a
 * native object through a Pointer returned by a constructor function, passes it back as the first
 * argument of each of that object's methods, and releases it through the matching free function.
 * Strings and structured values cross in both directions as RustBuffer.ByValue, while Long
 * parameters carry either callback-object handles or async future handles driven through the
 * rust_future_* functions. Errors from synchronous calls come back through the
 * UniffiRustCallStatus out-parameter, not as return values.
 */
package com.zennelor.glasses.core

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * JNA binding interface for the UniFFI-generated native library
 * `zennelor_core`. Internal to this module; the native symbols are
 * declared here one-to-one and loaded lazily through [INSTANCE].
 */
internal interface UniffiLib : Library {
    // UniFFI method dispatch: BrilliantCore
    fun uniffi_zennelor_core_fn_clone_brilliantcore(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * Releases one handle to the native object, after which that Pointer must not be passed to any
     * other function. The constructor's handle and each handle returned by clone count separately,
     * so each one needs exactly one free of its own; freeing the same Pointer twice gives up a
     * reference the caller no longer holds.
     */
    fun uniffi_zennelor_core_fn_free_brilliantcore(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * bridge and observer are Long handles standing for Kotlin callback objects, not native
     * addresses; native code calls back into them through the vtables registered when INSTANCE
     * loads. Every call here goes through INSTANCE, so that registration has already happened. JNA
     * binds arguments by position, so the two Longs must stay in this order.
     */
    fun uniffi_zennelor_core_fn_constructor_brilliantcore_new(`bridge`: Long,`observer`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * As with every method in these dispatch sections, the object Pointer comes first. resolution
     * is lowered into a RustBuffer whose ownership passes to native code with the call, so the
     * caller must neither free nor reuse it afterwards. Failures come back through uniffi_out_err
     * because the return type is Unit.
     */
    fun uniffi_zennelor_core_fn_method_brilliantcore_capture_photo(`ptr`: Pointer,`resolution`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_brilliantcore_clear_display(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * nameFilter crosses as a RustBuffer like every string or structured argument here, so whether
     * it can be absent depends on how the Kotlin wrapper serializes it, not on this signature.
     * This connect is synchronous: it takes a status argument and returns Unit, whereas the
     * connect methods of BrowserSimCore, RealMetaCore and RealtimeVoiceCore return future handles.
     */
    fun uniffi_zennelor_core_fn_method_brilliantcore_connect(`ptr`: Pointer,`nameFilter`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The returned RustBuffer belongs to the caller. The wrapper lifts the device value out of it
     * and must then release it through ffi_zennelor_core_rustbuffer_free, or one native allocation
     * leaks on every call.
     */
    fun uniffi_zennelor_core_fn_method_brilliantcore_device(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_method_brilliantcore_disconnect(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Despite the event-style name, this and every other on_* function in this interface is a call
     * from Kotlin into native code, feeding the core what happened on the Kotlin side. Calls in
     * the opposite direction travel only through the callback vtables.
     */
    fun uniffi_zennelor_core_fn_method_brilliantcore_on_connected(`ptr`: Pointer,`info`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_brilliantcore_on_disconnected(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Each received packet is wrapped in its own RustBuffer and handed over with the call, so
     * every packet costs one buffer transfer, and the caller keeps no claim on that buffer once
     * this returns.
     */
    fun uniffi_zennelor_core_fn_method_brilliantcore_on_packet(`ptr`: Pointer,`packet`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_brilliantcore_send_audio(`ptr`: Pointer,`pcm`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_brilliantcore_send_lua(`ptr`: Pointer,`source`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * code is a Kotlin Byte, so only 8-bit values fit. An Int 200 converted with toByte() becomes
     * -56, which has the same bit pattern as unsigned 200; anything above 255 loses its high bits,
     * so 300 becomes 44.
     */
    fun uniffi_zennelor_core_fn_method_brilliantcore_send_message(`ptr`: Pointer,`code`: Byte,`payload`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * root and focusedId are both consumed by the call, and a third buffer comes back for the
     * caller to lift and free, so each display update moves three buffers across the boundary. The
     * two inputs share the RustBuffer.ByValue type and JNA matches by position, so swapping them
     * would still compile.
     */
    fun uniffi_zennelor_core_fn_method_brilliantcore_show_display(`ptr`: Pointer,`root`: RustBuffer.ByValue,`focusedId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * sampleRateKhz is a single Byte, so the rate is given in whole kilohertz within 8 bits. For
     * example, 16 stands for 16000 samples per second, and a fractional rate such as 22.05 kHz
     * cannot be expressed through this call.
     */
    fun uniffi_zennelor_core_fn_method_brilliantcore_start_microphone(`ptr`: Pointer,`sampleRateKhz`: Byte,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_brilliantcore_stop_microphone(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    // UniFFI method dispatch: BrowserSimCore
    fun uniffi_zennelor_core_fn_clone_browsersimcore(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_zennelor_core_fn_free_browsersimcore(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes four Long callback handles, bridge, events, log and clock, plus a serialized config,
     * all bound by position. Logging and the clock are reached through handles, so the core
     * depends on Kotlin-side objects for them. Native code reaches those objects only through the
     * vtables installed at load.
     */
    fun uniffi_zennelor_core_fn_constructor_browsersimcore_new(`bridge`: Long,`events`: Long,`log`: Long,`clock`: Long,`config`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * This call has no uniffi_out_err and returns a Long, which marks an async method whose Long
     * is a future handle. The caller drives it with the rust_future_poll_* function for its result
     * type. It then reads the outcome, including any error, through the matching complete
     * function, and finally frees the handle exactly once.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_abort_capture_video(`ptr`: Pointer,
    ): Long
    /**
     * Synchronous, unlike the capture calls next to it. The state comes back at once in a
     * RustBuffer, which the caller lifts and then frees.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_camera_stream_state(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_method_browsersimcore_cancel_speak(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * dedicatedCapture is a Boolean lowered to a Byte, 1 for true and 0 for false. This method is
     * async and has no status argument, so a capture failure surfaces only when the matching
     * complete function runs on the returned handle. A caller that frees the handle without
     * completing it never sees the error.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_capture_photo(`ptr`: Pointer,`resolution`: RustBuffer.ByValue,`format`: RustBuffer.ByValue,`dedicatedCapture`: Byte,
    ): Long
    /**
     * maxDurationSeconds travels as a RustBuffer rather than as a number, so the wrapper
     * serializes it. RealMetaCore's capture_video additionally takes resolution and frameRate, so
     * the two cores' video captures do not share one native signature.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_capture_video(`ptr`: Pointer,`maxDurationSeconds`: RustBuffer.ByValue,`includeAudio`: Byte,`format`: RustBuffer.ByValue,
    ): Long
    /**
     * Returns a future handle. The connection outcome, including any error, is read only through
     * the complete call for that handle. The handle must be freed afterwards whether the outcome
     * was success, error or cancellation.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_connect(`ptr`: Pointer,`mcpInstallId`: RustBuffer.ByValue,
    ): Long
    /**
     * The URL comes back in a fresh buffer on each call, which the caller frees after lifting.
     * set_session_url takes the URL in the same RustBuffer form and consumes it.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_current_session_url(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_method_browsersimcore_device_model_id(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_method_browsersimcore_device_vendor(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Synchronous here, while RealMetaCore's disconnect returns a future handle, so code that
     * handles both cores cannot treat their disconnects the same way.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_disconnect(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * volume is a 32-bit Float here, while speak takes volume as a 64-bit Double. The two calls
     * therefore need different conversions for parameters with the same name.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_earcon(`ptr`: Pointer,`sound`: RustBuffer.ByValue,`volume`: Float,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Returns a Boolean lowered to a Byte, which the wrapper lifts back with 1 as true and 0 as
     * false.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_is_camera_paused(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun uniffi_zennelor_core_fn_method_browsersimcore_on_binary(`ptr`: Pointer,`bytes`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Together with on_open, on_text, on_binary and on_failure, this relays one connection's
     * lifecycle into the core. The close code is a plain Int passed by value, while on_failure's
     * code is a serialized RustBuffer, so the two kinds of code have different types at this
     * level.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_on_closed(`ptr`: Pointer,`code`: Int,`reason`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_browsersimcore_on_failure(`ptr`: Pointer,`code`: RustBuffer.ByValue,`message`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_browsersimcore_on_open(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_browsersimcore_on_text(`ptr`: Pointer,`text`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * maxDurationSeconds, silenceTimeoutSeconds and quality are all serialized into RustBuffers.
     * The recording's result comes back only through the returned future handle.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_record_audio(`ptr`: Pointer,`maxDurationSeconds`: RustBuffer.ByValue,`silenceTimeoutSeconds`: RustBuffer.ByValue,`quality`: RustBuffer.ByValue,
    ): Long
    /**
     * payloadJson is handed over as text in a RustBuffer. Whatever native code makes of that text,
     * any failure comes back through uniffi_out_err, because the call returns Unit.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_send_outbound(`ptr`: Pointer,`payloadJson`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * sampleRate is a plain Int and the audio bytes are a RustBuffer. validate_outgoing_audio
     * takes the same kind of Int sampleRate on its own, with no audio attached.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_send_outgoing_audio_chunk(`ptr`: Pointer,`sampleRate`: Int,`pcmBytes`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_browsersimcore_set_session_url(`ptr`: Pointer,`url`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Synchronous here with a status argument, while RealMetaCore's shutdown has none and returns
     * a future handle that must be polled, completed and freed.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_shutdown(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * rate, pitch and volume travel as 64-bit Doubles and waitForCompletion as a Byte. The call
     * has no status argument, so the returned future is the only channel for its result or error.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_speak(`ptr`: Pointer,`text`: RustBuffer.ByValue,`voice`: RustBuffer.ByValue,`rate`: Double,`pitch`: Double,`volume`: Double,`waitForCompletion`: Byte,
    ): Long
    /**
     * sink is a callback handle through which native code delivers chunks, while chunkMillis and
     * sampleRate are plain Ints. The returned RustBuffer is a serialized result that the caller
     * lifts and frees. Any error from starting the stream arrives in uniffi_out_err.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_start_audio_stream(`ptr`: Pointer,`chunkMillis`: Int,`sampleRate`: Int,`sink`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * partial is a Boolean as Byte and language is serialized. RealMetaCore's
     * start_transcription_stream takes the same parameters in the same order and also returns a
     * RustBuffer.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_start_transcription_stream(`ptr`: Pointer,`language`: RustBuffer.ByValue,`partial`: Byte,`sink`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * frameRate is a raw Int. clamp_stream_frame_rate and vendor_frame_rate_rung take and return
     * plain Ints as well, so passing one of their results here needs no conversion.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_start_video_stream(`ptr`: Pointer,`frameRate`: Int,`resolution`: RustBuffer.ByValue,`sink`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Each stop function takes a streamId in RustBuffer form, as the start functions return one.
     * The buffer passed here is consumed by the call, so a stream id kept in Kotlin has to be
     * lowered into a new buffer for each stop rather than reusing the buffer a start call
     * returned.
     */
    fun uniffi_zennelor_core_fn_method_browsersimcore_stop_audio_stream(`ptr`: Pointer,`streamId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_browsersimcore_stop_transcription_stream(`ptr`: Pointer,`streamId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_browsersimcore_stop_video_stream(`ptr`: Pointer,`streamId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    // UniFFI method dispatch: ConversationLoop
    fun uniffi_zennelor_core_fn_clone_conversationloop(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_zennelor_core_fn_free_conversationloop(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes only the status argument, so a ConversationLoop has no callbacks. It is driven
     * entirely by handle calls and reports through their return values. A failed construction is
     * signalled by the status, not by the returned Pointer.
     */
    fun uniffi_zennelor_core_fn_constructor_conversationloop_new(uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * Each event goes in as a RustBuffer and the result comes back as another. The outcome of an
     * event is therefore returned to the caller rather than pushed through a callback, and the
     * result buffer must be freed after lifting.
     */
    fun uniffi_zennelor_core_fn_method_conversationloop_handle(`ptr`: Pointer,`event`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * ms is a RustBuffer rather than a Long, so the wrapper serializes the timeout instead of
     * passing a plain number.
     */
    fun uniffi_zennelor_core_fn_method_conversationloop_set_silence_timeout_ms(`ptr`: Pointer,`ms`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Returns the state in a new buffer on every call. Polling it repeatedly means one allocation
     * and one free per read.
     */
    fun uniffi_zennelor_core_fn_method_conversationloop_state(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    // UniFFI method dispatch: EndpointDecider
    fun uniffi_zennelor_core_fn_clone_endpointdecider(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_zennelor_core_fn_free_endpointdecider(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * config is serialized and consumed by the constructor. Like every constructor here, it
     * reports failure through the status argument.
     */
    fun uniffi_zennelor_core_fn_constructor_endpointdecider_new(`config`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * The time comes from the caller as a Long of milliseconds, and the word count is an Int. The
     * decider takes its notion of time only from what callers pass here and to tick.
     */
    fun uniffi_zennelor_core_fn_method_endpointdecider_note_partial(`ptr`: Pointer,`nowMs`: Long,`words`: Int,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_endpointdecider_reset(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Each tick passes the current time and an rms level as a Double, and gets back a serialized
     * result that must be lifted and freed. The decider is only as current as the rate at which
     * the caller ticks it.
     */
    fun uniffi_zennelor_core_fn_method_endpointdecider_tick(`ptr`: Pointer,`nowMs`: Long,`rms`: Double,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    // UniFFI method dispatch: HostedMediaRegistry
    fun uniffi_zennelor_core_fn_clone_hostedmediaregistry(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_zennelor_core_fn_free_hostedmediaregistry(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * HostedMediaRegistry has two constructors: this one takes nothing, while restore takes JSON
     * text in a RustBuffer. For both, the status argument, not the returned Pointer, tells whether
     * construction succeeded.
     */
    fun uniffi_zennelor_core_fn_constructor_hostedmediaregistry_new(uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * restore takes its JSON in the same RustBuffer form that snapshot_json returns. Text that
     * native code rejects is reported through uniffi_out_err.
     */
    fun uniffi_zennelor_core_fn_constructor_hostedmediaregistry_restore(`json`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * forget and lookup both take a key buffer and return a buffer the caller must free.
     */
    fun uniffi_zennelor_core_fn_method_hostedmediaregistry_forget(`ptr`: Pointer,`key`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_method_hostedmediaregistry_lookup(`ptr`: Pointer,`key`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * record consumes both the key and hosted buffers and returns nothing, so its only failure
     * channel is uniffi_out_err.
     */
    fun uniffi_zennelor_core_fn_method_hostedmediaregistry_record(`ptr`: Pointer,`key`: RustBuffer.ByValue,`hosted`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Returns the whole registry as JSON in one buffer, so the cost of this call grows with the
     * number of recorded entries.
     */
    fun uniffi_zennelor_core_fn_method_hostedmediaregistry_snapshot_json(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    // UniFFI method dispatch: InterruptionClassifier
    fun uniffi_zennelor_core_fn_clone_interruptionclassifier(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_zennelor_core_fn_free_interruptionclassifier(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * config is serialized and consumed by the constructor; the classifier has no callbacks.
     */
    fun uniffi_zennelor_core_fn_constructor_interruptionclassifier_new(`config`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * The speech input and the classification result both cross as buffers; the result has to be
     * lifted and then freed.
     */
    fun uniffi_zennelor_core_fn_method_interruptionclassifier_classify(`ptr`: Pointer,`speech`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    // UniFFI method dispatch: OrientationFocus
    fun uniffi_zennelor_core_fn_clone_orientationfocus(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_zennelor_core_fn_free_orientationfocus(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_constructor_orientationfocus_new(uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * Each orientation sample goes in as a buffer and a result comes back per sample, so a high
     * sensor rate means two buffer transfers per sample. recentre takes no input beyond the
     * handle.
     */
    fun uniffi_zennelor_core_fn_method_orientationfocus_on_sample(`ptr`: Pointer,`orientation`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_method_orientationfocus_recentre(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    // UniFFI method dispatch: RealMetaCore
    fun uniffi_zennelor_core_fn_clone_realmetacore(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_zennelor_core_fn_free_realmetacore(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes two callback handles, bridge and events, in that positional order. Native code calls
     * back into them through the vtables installed when INSTANCE loads.
     */
    fun uniffi_zennelor_core_fn_constructor_realmetacore_new(`bridge`: Long,`events`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * Async, like this object's capture calls: it returns a future handle with no status argument,
     * so any error from the abort appears only when the handle is completed.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_abort_capture_video(`ptr`: Pointer,
    ): Long
    fun uniffi_zennelor_core_fn_method_realmetacore_camera_stream_state(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_method_realmetacore_cancel_speak(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realmetacore_capture_photo(`ptr`: Pointer,`resolution`: RustBuffer.ByValue,`format`: RustBuffer.ByValue,`dedicatedCapture`: Byte,
    ): Long
    /**
     * Unlike BrowserSimCore's capture_video, this also takes resolution as a buffer and frameRate
     * as a plain Int. The seven arguments are matched purely by position.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_capture_video(`ptr`: Pointer,`maxDurationSeconds`: RustBuffer.ByValue,`includeAudio`: Byte,`format`: RustBuffer.ByValue,`resolution`: RustBuffer.ByValue,`frameRate`: Int,
    ): Long
    /**
     * connect and connect_internal both take deviceId as a RustBuffer and return a future handle;
     * connect_internal also takes autoReload as a Boolean Byte.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_connect(`ptr`: Pointer,`deviceId`: RustBuffer.ByValue,
    ): Long
    fun uniffi_zennelor_core_fn_method_realmetacore_connect_internal(`ptr`: Pointer,`deviceId`: RustBuffer.ByValue,`autoReload`: Byte,
    ): Long
    /**
     * disconnect and shutdown on this object are async, whereas they are synchronous on
     * BrowserSimCore. Their Long result must be driven through poll, complete and free like any
     * other future.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_disconnect(`ptr`: Pointer,
    ): Long
    fun uniffi_zennelor_core_fn_method_realmetacore_earcon(`ptr`: Pointer,`sound`: RustBuffer.ByValue,`volume`: Float,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Async with a deviceId buffer; its outcome is read through the complete function for the
     * returned handle.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_ensure_capture_session_self_heal(`ptr`: Pointer,`deviceId`: RustBuffer.ByValue,
    ): Long
    fun uniffi_zennelor_core_fn_method_realmetacore_is_camera_paused(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    /**
     * The target lifecycle state crosses as a serialized value. Errors come back through the
     * status argument.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_app_lifecycle_changed(`ptr`: Pointer,`toState`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Like on_photo_captured, on_video_captured and the other completion-style entry points, this
     * takes a requestId plus serialized result and error values. The requestId is the argument
     * that ties the report to a request. Which of the result and error is present is decided by
     * how the wrapper encodes those buffers.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_audio_recorded(`ptr`: Pointer,`requestId`: RustBuffer.ByValue,`recording`: RustBuffer.ByValue,`error`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realmetacore_on_audio_route_changed(`ptr`: Pointer,`newRoute`: RustBuffer.ByValue,`reason`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realmetacore_on_battery_low(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The call state and the phone number both cross as serialized buffers, in that positional
     * order.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_call_state_changed(`ptr`: Pointer,`state`: RustBuffer.ByValue,`phoneNumber`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The device description is passed as a single serialized buffer.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_device_reachability_changed(`ptr`: Pointer,`device`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes a requestId, the session info and an error as three buffers of one type; JNA matches
     * them by position, so their order has to be kept.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_device_session_created(`ptr`: Pointer,`requestId`: RustBuffer.ByValue,`info`: RustBuffer.ByValue,`error`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realmetacore_on_device_session_started(`ptr`: Pointer,`requestId`: RustBuffer.ByValue,`error`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The new state crosses as one serialized buffer, consumed by the call.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_device_state_changed(`ptr`: Pointer,`state`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realmetacore_on_hinges_closed(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * packageName, title and body are three buffers of one type, so swapping any two compiles and
     * delivers the wrong text to native code.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_phone_notification(`ptr`: Pointer,`packageName`: RustBuffer.ByValue,`title`: RustBuffer.ByValue,`body`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realmetacore_on_photo_captured(`ptr`: Pointer,`requestId`: RustBuffer.ByValue,`photo`: RustBuffer.ByValue,`error`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Carries an outcome buffer instead of the separate result and error pair that the other
     * completion entry points take.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_registration_result(`ptr`: Pointer,`requestId`: RustBuffer.ByValue,`outcome`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes only a requestId and an error buffer, with no result value.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_sdk_init_result(`ptr`: Pointer,`requestId`: RustBuffer.ByValue,`error`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realmetacore_on_speak_completed(`ptr`: Pointer,`requestId`: RustBuffer.ByValue,`error`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * on_stream_opened and on_stt_started share this shape: a requestId and an error buffer.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_stream_opened(`ptr`: Pointer,`requestId`: RustBuffer.ByValue,`error`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realmetacore_on_stream_state_changed(`ptr`: Pointer,`state`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realmetacore_on_stt_started(`ptr`: Pointer,`requestId`: RustBuffer.ByValue,`error`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * severity is serialized rather than passed as a number.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_thermal_alert(`ptr`: Pointer,`severity`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * source and transcript are both buffers; the transcript is pushed in from Kotlin rather than
     * requested by native code.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_transcript(`ptr`: Pointer,`source`: RustBuffer.ByValue,`transcript`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The error value crosses as a serialized buffer.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_on_transport_error(`ptr`: Pointer,`error`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realmetacore_on_video_captured(`ptr`: Pointer,`requestId`: RustBuffer.ByValue,`video`: RustBuffer.ByValue,`error`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Same parameters and async shape as BrowserSimCore's record_audio; the result is read through
     * the future handle.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_record_audio(`ptr`: Pointer,`maxDurationSeconds`: RustBuffer.ByValue,`silenceTimeoutSeconds`: RustBuffer.ByValue,`quality`: RustBuffer.ByValue,
    ): Long
    fun uniffi_zennelor_core_fn_method_realmetacore_shutdown(`ptr`: Pointer,
    ): Long
    /**
     * Same parameter list as BrowserSimCore's speak, including Doubles for rate, pitch and volume
     * and a Boolean Byte for waitForCompletion.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_speak(`ptr`: Pointer,`text`: RustBuffer.ByValue,`voice`: RustBuffer.ByValue,`rate`: Double,`pitch`: Double,`volume`: Double,`waitForCompletion`: Byte,
    ): Long
    fun uniffi_zennelor_core_fn_method_realmetacore_start_transcription_stream(`ptr`: Pointer,`language`: RustBuffer.ByValue,`partial`: Byte,`sink`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The streamId must be lowered into a new buffer for each call, since the buffer is consumed.
     */
    fun uniffi_zennelor_core_fn_method_realmetacore_stop_transcription_stream(`ptr`: Pointer,`streamId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    // UniFFI method dispatch: RealtimeVoiceCore
    fun uniffi_zennelor_core_fn_clone_realtimevoicecore(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_zennelor_core_fn_free_realtimevoicecore(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes eight Long callback handles and a serialized config. JNA binds arguments by position,
     * not by name, so swapping two of these Longs would compile and hand native code the wrong
     * callback object. The order must match the native signature exactly.
     */
    fun uniffi_zennelor_core_fn_constructor_realtimevoicecore_new(`bridge`: Long,`audio`: Long,`tools`: Long,`observer`: Long,`glasses`: Long,`compaction`: Long,`log`: Long,`clock`: Long,`config`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * append_history adds one serialized turn. replace_history takes a buffer of turns for the
     * whole history, and clear_history takes nothing beyond the handle.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_append_history(`ptr`: Pointer,`turn`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * cancel_compaction and submit_compacted are both synchronous and return Unit, so their
     * failures come back through the status argument.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_cancel_compaction(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_cancel_speak(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_clear_history(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * replay is a Boolean Byte. This is this object's only async method: it returns a future
     * handle that must be polled, completed and freed.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_connect(`ptr`: Pointer,`replay`: Byte,
    ): Long
    /**
     * limit is a plain Int. The turns come back serialized in one buffer, which the caller lifts
     * and frees.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_conversation_history(`ptr`: Pointer,`limit`: Int,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_disconnect(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The prompt crosses as a buffer consumed by the call.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_greet(`ptr`: Pointer,`prompt`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * imageUrl and prompt are two buffers of one type, so their order has to match the
     * declaration.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_include_image(`ptr`: Pointer,`imageUrl`: RustBuffer.ByValue,`prompt`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_inject_system_context(`ptr`: Pointer,`text`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_inject_user_turn(`ptr`: Pointer,`text`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Unlike BrowserSimCore's on_closed, this takes no close code or reason, only the handle.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_on_closed(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_on_failure(`ptr`: Pointer,`code`: RustBuffer.ByValue,`message`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Each microphone chunk passes its sample rate as an Int alongside the PCM bytes in a buffer,
     * so the rate is stated on every chunk rather than fixed once.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_on_mic_audio(`ptr`: Pointer,`sampleRate`: Int,`pcm`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_on_open(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_on_text(`ptr`: Pointer,`text`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_replace_history(`ptr`: Pointer,`turns`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_say(`ptr`: Pointer,`text`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Each frame is a buffer with a mimeType buffer beside it, so every frame costs two buffer
     * transfers.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_send_video_frame(`ptr`: Pointer,`frame`: RustBuffer.ByValue,`mimeType`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * enabled is a Boolean as Byte, 1 for true.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_set_audio_levels_enabled(`ptr`: Pointer,`enabled`: Byte,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_set_memory_preamble(`ptr`: Pointer,`preamble`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_set_model(`ptr`: Pointer,`model`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * effortWire is passed as a serialized value, not as a number.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_set_reasoning_effort(`ptr`: Pointer,`effortWire`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_set_voice(`ptr`: Pointer,`voice`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_submit_compacted(`ptr`: Pointer,`summaryText`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * isError is a Boolean as Byte and durationMs a Long of milliseconds. callId, name and output
     * are three buffers bound by position, so their order must be kept.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_submit_tool_result(`ptr`: Pointer,`callId`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,`output`: RustBuffer.ByValue,`isError`: Byte,`durationMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The new instructions cross as one buffer, consumed by the call.
     */
    fun uniffi_zennelor_core_fn_method_realtimevoicecore_update_instructions(`ptr`: Pointer,`instructions`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    // UniFFI method dispatch: SpeechRunTracker
    fun uniffi_zennelor_core_fn_clone_speechruntracker(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_zennelor_core_fn_free_speechruntracker(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * config is serialized and consumed by the constructor.
     */
    fun uniffi_zennelor_core_fn_constructor_speechruntracker_new(`config`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_zennelor_core_fn_method_speechruntracker_reset(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes the time as a Long and the level as a Double, like EndpointDecider.tick. It returns a
     * plain Int rather than a RustBuffer, so its result needs no lift or free.
     */
    fun uniffi_zennelor_core_fn_method_speechruntracker_tick(`ptr`: Pointer,`nowMs`: Long,`rms`: Double,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    // UniFFI method dispatch: VoiceCore
    fun uniffi_zennelor_core_fn_clone_voicecore(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_zennelor_core_fn_free_voicecore(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes three observer handles: hintsObserver, statsObserver and dispatchObserver, in that
     * positional order.
     */
    fun uniffi_zennelor_core_fn_constructor_voicecore_new(`hintsObserver`: Long,`statsObserver`: Long,`dispatchObserver`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_zennelor_core_fn_method_voicecore_cancel_registration(`ptr`: Pointer,`id`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_zennelor_core_fn_method_voicecore_notify_handler_finished(`ptr`: Pointer,`id`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * phrase, label and stops are serialized and hasHandler is a Boolean Byte. The returned buffer
     * is lifted and freed by the caller; cancel_registration, notify_handler_finished and
     * report_fired each take an id buffer.
     */
    fun uniffi_zennelor_core_fn_method_voicecore_register(`ptr`: Pointer,`phrase`: RustBuffer.ByValue,`label`: RustBuffer.ByValue,`stops`: RustBuffer.ByValue,`hasHandler`: Byte,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The time comes from the caller as a Long of milliseconds, as in submit_transcript.
     */
    fun uniffi_zennelor_core_fn_method_voicecore_report_fired(`ptr`: Pointer,`id`: RustBuffer.ByValue,`nowMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * isFinal is a Boolean Byte placed before text, and nowMs follows as a Long.
     */
    fun uniffi_zennelor_core_fn_method_voicecore_submit_transcript(`ptr`: Pointer,`isFinal`: Byte,`text`: RustBuffer.ByValue,`nowMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    // UniFFI callback-interface vtable init functions; each is called once
    // through the matching register() when INSTANCE is first loaded.
    fun uniffi_zennelor_core_fn_init_callback_vtable_audiochunksink(vtable: UniffiVTableCallbackInterfaceAudioChunkSink,
    ): Unit
    /**
     * Each init function receives a vtable structure whose address native code keeps for later
     * callbacks. That structure must stay reachable on the Kotlin side for as long as the library
     * may call through it, or its memory could be released while still in use.
     */
    fun uniffi_zennelor_core_fn_init_callback_vtable_blebridge(vtable: UniffiVTableCallbackInterfaceBleBridge,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_brilliantobserver(vtable: UniffiVTableCallbackInterfaceBrilliantObserver,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_clock(vtable: UniffiVTableCallbackInterfaceClock,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_compactionsink(vtable: UniffiVTableCallbackInterfaceCompactionSink,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_dispatchobserver(vtable: UniffiVTableCallbackInterfaceDispatchObserver,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_glassesstatesupplier(vtable: UniffiVTableCallbackInterfaceGlassesStateSupplier,
    ): Unit
    /**
     * The hardware bridge vtable is installed like the others; its methods are the ones listed
     * under the hardwarebridge checksums.
     */
    fun uniffi_zennelor_core_fn_init_callback_vtable_hardwarebridge(vtable: UniffiVTableCallbackInterfaceHardwareBridge,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_hintsobserver(vtable: UniffiVTableCallbackInterfaceHintsObserver,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_logsink(vtable: UniffiVTableCallbackInterfaceLogSink,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_realtimeaudiosink(vtable: UniffiVTableCallbackInterfaceRealtimeAudioSink,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_realtimeobserver(vtable: UniffiVTableCallbackInterfaceRealtimeObserver,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_realtimetoolsink(vtable: UniffiVTableCallbackInterfaceRealtimeToolSink,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_statsobserver(vtable: UniffiVTableCallbackInterfaceStatsObserver,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_transcriptsink(vtable: UniffiVTableCallbackInterfaceTranscriptSink,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_transporteventobserver(vtable: UniffiVTableCallbackInterfaceTransportEventObserver,
    ): Unit
    fun uniffi_zennelor_core_fn_init_callback_vtable_videoframesink(vtable: UniffiVTableCallbackInterfaceVideoFrameSink,
    ): Unit
    /**
     * All these init functions return Unit and take no status argument, so an install cannot
     * report an error back through this interface.
     */
    fun uniffi_zennelor_core_fn_init_callback_vtable_websocketbridge(vtable: UniffiVTableCallbackInterfaceWebSocketBridge,
    ): Unit
    /**
     * From here on, functions take no object Pointer; they are free-standing. A function with no
     * arguments like this one still crosses the boundary and returns a freshly allocated
     * RustBuffer on every call, so each read costs an allocation and a free.
     */
    fun uniffi_zennelor_core_fn_func_assistant_catalog_models(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_assistant_catalog_voices(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_assistant_default_model(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_assistant_default_voice(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Returns a Boolean as Byte. is_known_voice, model_supports_reasoning and model_supports_video
     * follow the same pattern, taking an id buffer and returning 1 or 0.
     */
    fun uniffi_zennelor_core_fn_func_assistant_is_known_model(`modelId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun uniffi_zennelor_core_fn_func_assistant_is_known_voice(`voiceId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    /**
     * op and state are two buffers of the same JNA type, so passing them in the wrong order
     * compiles and misbehaves only at run time.
     */
    fun uniffi_zennelor_core_fn_func_assistant_lifecycle_gate(`op`: RustBuffer.ByValue,`state`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_assistant_model_supports_reasoning(`modelId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun uniffi_zennelor_core_fn_func_assistant_model_supports_video(`modelId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun uniffi_zennelor_core_fn_func_assistant_voices_for_model(`modelId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * audio_error_audience and audio_error_code take the same error buffer and each consumes it,
     * so a caller needing both lowers the error twice.
     */
    fun uniffi_zennelor_core_fn_func_audio_error_audience(`error`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_audio_error_code(`error`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * audio_stream_gate_open and resolve_audio_gate take the same two raw inputs. The first
     * returns a Boolean as Byte, while the second returns a serialized result that must be lifted
     * and freed.
     */
    fun uniffi_zennelor_core_fn_func_audio_stream_gate_open(`privacyRaw`: RustBuffer.ByValue,`audioEnabledRaw`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun uniffi_zennelor_core_fn_func_auto_cloud_fallback_model(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_auto_model_id(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_brilliant_model_id(`device`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_capability_icon_token(`kind`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_capability_label(`kind`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_capability_profile_for_device(`device`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_capability_wire_id(`kind`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_capture_error_audience(`error`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_capture_error_code(`error`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_capture_error_message(`error`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_chat_completion_content(`responseBody`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The frame rate is a plain Int between two serialized arguments. The positional order
     * resolution, frameRate, batterySaveRaw must be kept, although the Int cannot be swapped with
     * a buffer without a type error.
     */
    fun uniffi_zennelor_core_fn_func_clamp_for_battery_save(`resolution`: RustBuffer.ByValue,`frameRate`: Int,`batterySaveRaw`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Int in, Int out, with no buffers, so this call allocates nothing on either side; only the
     * status argument is passed by reference.
     */
    fun uniffi_zennelor_core_fn_func_clamp_stream_frame_rate(`requested`: Int,
    uniffi_out_err: UniffiRustCallStatus,
    ): Int
    /**
     * The frame is passed as JSON text in a buffer and the classification comes back serialized.
     */
    fun uniffi_zennelor_core_fn_func_classify_debug_inbound(`frameJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_clean_firmware(`raw`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * clip_display_tree, estimate_tree_height_px and paginate_display_tree all take root then
     * panel. Each call consumes the root buffer, so running several of them on one tree means
     * lowering it once per call.
     */
    fun uniffi_zennelor_core_fn_func_clip_display_tree(`root`: RustBuffer.ByValue,`panel`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_compaction_default_model(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_compaction_request_body(`model`: RustBuffer.ByValue,`turns`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_connection_indicator_pulsing(`state`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun uniffi_zennelor_core_fn_func_connection_indicator_role(`state`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_connection_page_toggles(`used`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_connection_summary(`state`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_debug_event_frame(`eventType`: RustBuffer.ByValue,`severity`: RustBuffer.ByValue,`message`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_debug_session_init_frame(`clientId`: RustBuffer.ByValue,`deviceInstallId`: RustBuffer.ByValue,`projectInstallId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_default_device_info_note(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_default_greeting_directive(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * device_capability_profile, vendor_capability_profile, meta_capability_profile and
     * capability_profile_for_device all return a serialized profile, from different inputs.
     * displayCapable is a Boolean Byte in each of them that takes it.
     */
    fun uniffi_zennelor_core_fn_func_device_capability_profile(`vendor`: RustBuffer.ByValue,`modelId`: RustBuffer.ByValue,`displayCapable`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_device_info_tool_description(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_device_info_tool_name(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_device_page_label(`modelId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_device_type_vendor(`deviceType`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_device_type_wire_id(`deviceType`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_display_node_kind(`node`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_display_tree_to_json(`root`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_end_conversation_tool_description(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_end_conversation_tool_name(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * channel and env are two buffers bound by position, and the host comes back serialized.
     */
    fun uniffi_zennelor_core_fn_func_endpoint_host(`channel`: RustBuffer.ByValue,`env`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Returns the height in pixels as a plain Int, so unlike the other display-tree functions its
     * result needs no lift.
     */
    fun uniffi_zennelor_core_fn_func_estimate_tree_height_px(`root`: RustBuffer.ByValue,`panel`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Int
    /**
     * token, projectKey and platform are three buffers of one type bound by position. All the
     * headers come back together in one buffer.
     */
    fun uniffi_zennelor_core_fn_func_gateway_auth_headers(`token`: RustBuffer.ByValue,`projectKey`: RustBuffer.ByValue,`platform`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_gateway_chat_completions_url(`env`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * rejectReason, httpStatus and transportFallback are all serialized, so even the HTTP status
     * is passed in a buffer rather than as an Int.
     */
    fun uniffi_zennelor_core_fn_func_gateway_failure_code(`rejectReason`: RustBuffer.ByValue,`httpStatus`: RustBuffer.ByValue,`transportFallback`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_gateway_failure_message(`httpStatus`: RustBuffer.ByValue,`transportMessage`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_gateway_memory_url(`env`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_gateway_realtime_url(`env`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_gateway_reject_reason_header(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Five of the eight arguments are Booleans lowered to Bytes: camera, microphone, speaker,
     * display and displayShown, in that order. They share the Byte type, so a swap between any two
     * compiles and silently changes the resulting line.
     */
    fun uniffi_zennelor_core_fn_func_glasses_state_context_line(`vendor`: RustBuffer.ByValue,`device`: RustBuffer.ByValue,`camera`: Byte,`microphone`: Byte,`speaker`: Byte,`display`: Byte,`displayShown`: Byte,`displayKind`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_glasses_state_requires_auth(`state`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun uniffi_zennelor_core_fn_func_hosted_media_key(`uri`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The ids come back serialized in one buffer; step_focus takes its ids argument in the same
     * RustBuffer form.
     */
    fun uniffi_zennelor_core_fn_func_interactive_ids(`root`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_kokoro_speaker_id(`voiceId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_kokoro_voice_ids(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Turns a Boolean, passed as a Byte, into a serialized value. listening_on_default_true goes
     * the other way, from raw JSON text to a Boolean Byte.
     */
    fun uniffi_zennelor_core_fn_func_listening_mode_write_value(`on`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_listening_on_default_true(`rawJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun uniffi_zennelor_core_fn_func_local_conduct_floor(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_local_default_instructions(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_local_media_siblings_dropped_warn(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * All four arguments are buffers, including nowIso, so the current time is supplied by the
     * caller as text rather than read by native code.
     */
    fun uniffi_zennelor_core_fn_func_memory_extract_request_body(`model`: RustBuffer.ByValue,`existingProfileJson`: RustBuffer.ByValue,`turns`: RustBuffer.ByValue,`nowIso`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_memory_extracted_profile(`responseBody`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_memory_profile_render(`profileJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_meta_capability_profile(`displayCapable`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Takes no input and returns a buffer, which serves as the starting state passed to
     * mp4_walk_step.
     */
    fun uniffi_zennelor_core_fn_func_mp4_walk_init(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Takes a state buffer, a header buffer and the file length as a Long, and returns a new
     * buffer. No object handle is involved, so the state passed in is what carries the walk from
     * one step to the next, and the caller must feed each returned state into the following call.
     */
    fun uniffi_zennelor_core_fn_func_mp4_walk_step(`state`: RustBuffer.ByValue,`header`: RustBuffer.ByValue,`fileLen`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The nodes are passed as one serialized buffer and the normalized root comes back the same
     * way.
     */
    fun uniffi_zennelor_core_fn_func_normalize_display_root(`nodes`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_page_nav_id(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_paginate_display_tree(`root`: RustBuffer.ByValue,`panel`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_panel_for_device(`modelId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_parse_connection_page_config(`json`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_parse_hex_color(`raw`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_parse_orientation(`data`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_preparing_video_card(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_reconcile_environment(`declared`: RustBuffer.ByValue,`classified`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_resolve_audio_gate(`privacyRaw`: RustBuffer.ByValue,`audioEnabledRaw`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * ladder and device are serialized and servedRemotely is a Boolean Byte placed last.
     */
    fun uniffi_zennelor_core_fn_func_resolve_auto_model(`ladder`: RustBuffer.ByValue,`device`: RustBuffer.ByValue,`servedRemotely`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_resolve_camera_gate(`privacyRaw`: RustBuffer.ByValue,`cameraEnabledRaw`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_resolve_capability_tiles(`footprint`: RustBuffer.ByValue,`device`: RustBuffer.ByValue,`connected`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_resolve_overflow(`policy`: RustBuffer.ByValue,`panel`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * synthResolved and synthReady are two Boolean Bytes next to each other, so swapping them
     * compiles and gives a different route.
     */
    fun uniffi_zennelor_core_fn_func_resolve_speak_route(`voiceId`: RustBuffer.ByValue,`synthResolved`: Byte,`synthReady`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The PCM input and the scaled output both cross as buffers, with gain as a 32-bit Float, so
     * scaling one chunk costs two buffer transfers.
     */
    fun uniffi_zennelor_core_fn_func_scale_pcm16_gain(`pcm`: RustBuffer.ByValue,`gain`: Float,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * audioSeconds is a Double in seconds while elapsedMs is a Long in milliseconds, so the two
     * times are passed in different units. The remainder comes back directly as a Long with no
     * buffer.
     */
    fun uniffi_zennelor_core_fn_func_speak_playback_remainder_ms(`audioSeconds`: Double,`elapsedMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * ids and current are buffers and forward is a Boolean Byte, 1 for forward and 0 for backward.
     */
    fun uniffi_zennelor_core_fn_func_step_focus(`ids`: RustBuffer.ByValue,`current`: RustBuffer.ByValue,`forward`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_toggle_bool_default_true(`rawJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    /**
     * kind and rawJson are buffers and defaultValue is a Boolean Byte. The answer comes back as a
     * Byte, so it needs no free.
     */
    fun uniffi_zennelor_core_fn_func_toggle_display_value(`kind`: RustBuffer.ByValue,`rawJson`: RustBuffer.ByValue,`defaultValue`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun uniffi_zennelor_core_fn_func_toggle_explicitly_true(`rawJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    /**
     * Three raw inputs in one buffer type, privacyRaw, audioEnabledRaw and listeningModeRaw. A
     * mixup in their order compiles, and the answer comes back as a Boolean Byte.
     */
    fun uniffi_zennelor_core_fn_func_transcription_gate_open(`privacyRaw`: RustBuffer.ByValue,`audioEnabledRaw`: RustBuffer.ByValue,`listeningModeRaw`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    /**
     * Takes only the rate as an Int and returns a serialized result, so it can run before any
     * audio buffer is built.
     */
    fun uniffi_zennelor_core_fn_func_validate_outgoing_audio(`sampleRate`: Int,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_vendor_capability_profile(`vendor`: RustBuffer.ByValue,`displayCapable`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * vendor is serialized and requested is a plain Int, and the chosen rate comes back directly
     * as an Int.
     */
    fun uniffi_zennelor_core_fn_func_vendor_frame_rate_rung(`vendor`: RustBuffer.ByValue,`requested`: Int,
    uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun uniffi_zennelor_core_fn_func_vendor_max_video_seconds(`vendor`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_vendor_photo_refusal(`vendor`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_zennelor_core_fn_func_vendor_video_stream_refusal(`vendor`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * dataSize and sampleRate are 32-bit Ints and channels is a 16-bit Short, so a channel count
     * needs toShort(). A data size above Int.MAX_VALUE, 2147483647, cannot be passed as a positive
     * value.
     */
    fun uniffi_zennelor_core_fn_func_wav_header(`dataSize`: Int,`sampleRate`: Int,`channels`: Short,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * alloc returns an empty RustBuffer with room for size bytes. The caller owns it until it is
     * passed into a call or freed.
     */
    fun ffi_zennelor_core_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * from_bytes turns a ForeignBytes view of Kotlin-side memory into a RustBuffer owned on the
     * native side. The ForeignBytes memory must stay valid for the duration of this call.
     */
    fun ffi_zennelor_core_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * free releases a buffer that native code returned, exactly once per buffer. It must not be
     * used on a buffer already passed as an argument, since that buffer was handed over with the
     * call.
     */
    fun ffi_zennelor_core_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * reserve grows a buffer by additional bytes and returns the buffer to use from then on. The
     * buffer passed in is consumed, so only the returned one may be written to or freed.
     */
    fun ffi_zennelor_core_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue




    // UniFFI async future poll/cancel/free/complete functions, one set per
    // return type.
    fun ffi_zennelor_core_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    /**
     * cancel asks the future to stop, but it does not release the handle; free must still be
     * called once afterwards.
     */
    fun ffi_zennelor_core_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    /**
     * free releases the future handle and comes last, after complete or cancel. The handle must
     * not be polled, completed or freed again after this.
     */
    fun ffi_zennelor_core_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * complete returns the value once a poll has reported the future ready, and writes any error
     * into uniffi_out_err. A u8 result arrives as a signed Byte, so 255 shows up as -1 and must be
     * read with toUByte().
     */
    fun ffi_zennelor_core_rust_future_complete_u8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    /**
     * poll takes a continuation callback and a callbackData Long that is handed back to that
     * callback, which lets one callback resume whichever waiting caller the Long identifies. If
     * the callback reports that the future may not be ready yet, poll has to be called again
     * before complete.
     */
    fun ffi_zennelor_core_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_free_i8(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_complete_i8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_zennelor_core_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_free_u16(`handle`: Long,
    ): Unit
    /**
     * A u16 result is returned in a signed Short, so 65535 arrives as -1 and must be read with
     * toUShort().
     */
    fun ffi_zennelor_core_rust_future_complete_u16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_zennelor_core_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_free_i16(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_complete_i16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_zennelor_core_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_free_u32(`handle`: Long,
    ): Unit
    /**
     * A u32 result is returned in an Int, so 3000000000 arrives as -1294967296 and must be read
     * with toUInt().
     */
    fun ffi_zennelor_core_rust_future_complete_u32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_zennelor_core_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_free_i32(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_complete_i32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_zennelor_core_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_free_u64(`handle`: Long,
    ): Unit
    /**
     * A u64 result is returned in a Long, so values above Long.MAX_VALUE arrive negative and must
     * be read with toULong().
     */
    fun ffi_zennelor_core_rust_future_complete_u64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_zennelor_core_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_free_i64(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_complete_i64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_zennelor_core_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_free_f32(`handle`: Long,
    ): Unit
    /**
     * Floating-point futures return their value directly, Float for f32 and Double for f64, with
     * no sign reinterpretation.
     */
    fun ffi_zennelor_core_rust_future_complete_f32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Float
    fun ffi_zennelor_core_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_free_f64(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_complete_f64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Double
    /**
     * The pointer family is for futures whose result is a native object.
     */
    fun ffi_zennelor_core_rust_future_poll_pointer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_cancel_pointer(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_free_pointer(`handle`: Long,
    ): Unit
    /**
     * The returned Pointer is owned by the caller and must eventually go to that object's free
     * function.
     */
    fun ffi_zennelor_core_rust_future_complete_pointer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun ffi_zennelor_core_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    /**
     * The returned buffer is owned by the caller, who must lift it and then release it through
     * ffi_zennelor_core_rustbuffer_free.
     */
    fun ffi_zennelor_core_rust_future_complete_rust_buffer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Futures with no value still use the same poll, cancel, free and complete sequence as the
     * others.
     */
    fun ffi_zennelor_core_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_cancel_void(`handle`: Long,
    ): Unit
    fun ffi_zennelor_core_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * complete must still be called for a void future, because the status it fills is the only
     * place the async call's error is reported.
     */
    fun ffi_zennelor_core_rust_future_complete_void(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Each checksum function takes no arguments and returns a Short that identifies the signature
     * of one exported function. The load-time check compares these values with the ones the Kotlin
     * side expects, so a library whose exported interface differs from these declarations is
     * rejected before any real call.
     */
    fun uniffi_zennelor_core_checksum_func_assistant_catalog_models(
    ): Short
    fun uniffi_zennelor_core_checksum_func_assistant_catalog_voices(
    ): Short
    fun uniffi_zennelor_core_checksum_func_assistant_default_model(
    ): Short
    fun uniffi_zennelor_core_checksum_func_assistant_default_voice(
    ): Short
    fun uniffi_zennelor_core_checksum_func_assistant_is_known_model(
    ): Short
    fun uniffi_zennelor_core_checksum_func_assistant_is_known_voice(
    ): Short
    fun uniffi_zennelor_core_checksum_func_assistant_lifecycle_gate(
    ): Short
    fun uniffi_zennelor_core_checksum_func_assistant_model_supports_reasoning(
    ): Short
    fun uniffi_zennelor_core_checksum_func_assistant_model_supports_video(
    ): Short
    fun uniffi_zennelor_core_checksum_func_assistant_voices_for_model(
    ): Short
    fun uniffi_zennelor_core_checksum_func_audio_error_audience(
    ): Short
    fun uniffi_zennelor_core_checksum_func_audio_error_code(
    ): Short
    fun uniffi_zennelor_core_checksum_func_audio_stream_gate_open(
    ): Short
    fun uniffi_zennelor_core_checksum_func_auto_cloud_fallback_model(
    ): Short
    fun uniffi_zennelor_core_checksum_func_auto_model_id(
    ): Short
    fun uniffi_zennelor_core_checksum_func_brilliant_model_id(
    ): Short
    fun uniffi_zennelor_core_checksum_func_capability_icon_token(
    ): Short
    fun uniffi_zennelor_core_checksum_func_capability_label(
    ): Short
    fun uniffi_zennelor_core_checksum_func_capability_profile_for_device(
    ): Short
    fun uniffi_zennelor_core_checksum_func_capability_wire_id(
    ): Short
    fun uniffi_zennelor_core_checksum_func_capture_error_audience(
    ): Short
    fun uniffi_zennelor_core_checksum_func_capture_error_code(
    ): Short
    fun uniffi_zennelor_core_checksum_func_capture_error_message(
    ): Short
    fun uniffi_zennelor_core_checksum_func_chat_completion_content(
    ): Short
    fun uniffi_zennelor_core_checksum_func_clamp_for_battery_save(
    ): Short
    fun uniffi_zennelor_core_checksum_func_clamp_stream_frame_rate(
    ): Short
    fun uniffi_zennelor_core_checksum_func_classify_debug_inbound(
    ): Short
    fun uniffi_zennelor_core_checksum_func_clean_firmware(
    ): Short
    fun uniffi_zennelor_core_checksum_func_clip_display_tree(
    ): Short
    fun uniffi_zennelor_core_checksum_func_compaction_default_model(
    ): Short
    fun uniffi_zennelor_core_checksum_func_compaction_request_body(
    ): Short
    fun uniffi_zennelor_core_checksum_func_connection_indicator_pulsing(
    ): Short
    fun uniffi_zennelor_core_checksum_func_connection_indicator_role(
    ): Short
    fun uniffi_zennelor_core_checksum_func_connection_page_toggles(
    ): Short
    fun uniffi_zennelor_core_checksum_func_connection_summary(
    ): Short
    fun uniffi_zennelor_core_checksum_func_debug_event_frame(
    ): Short
    fun uniffi_zennelor_core_checksum_func_debug_session_init_frame(
    ): Short
    fun uniffi_zennelor_core_checksum_func_default_device_info_note(
    ): Short
    fun uniffi_zennelor_core_checksum_func_default_greeting_directive(
    ): Short
    fun uniffi_zennelor_core_checksum_func_device_capability_profile(
    ): Short
    fun uniffi_zennelor_core_checksum_func_device_info_tool_description(
    ): Short
    fun uniffi_zennelor_core_checksum_func_device_info_tool_name(
    ): Short
    fun uniffi_zennelor_core_checksum_func_device_page_label(
    ): Short
    fun uniffi_zennelor_core_checksum_func_device_type_vendor(
    ): Short
    fun uniffi_zennelor_core_checksum_func_device_type_wire_id(
    ): Short
    fun uniffi_zennelor_core_checksum_func_display_node_kind(
    ): Short
    fun uniffi_zennelor_core_checksum_func_display_tree_to_json(
    ): Short
    fun uniffi_zennelor_core_checksum_func_end_conversation_tool_description(
    ): Short
    fun uniffi_zennelor_core_checksum_func_end_conversation_tool_name(
    ): Short
    fun uniffi_zennelor_core_checksum_func_endpoint_host(
    ): Short
    fun uniffi_zennelor_core_checksum_func_estimate_tree_height_px(
    ): Short
    fun uniffi_zennelor_core_checksum_func_gateway_auth_headers(
    ): Short
    fun uniffi_zennelor_core_checksum_func_gateway_chat_completions_url(
    ): Short
    fun uniffi_zennelor_core_checksum_func_gateway_failure_code(
    ): Short
    fun uniffi_zennelor_core_checksum_func_gateway_failure_message(
    ): Short
    fun uniffi_zennelor_core_checksum_func_gateway_memory_url(
    ): Short
    fun uniffi_zennelor_core_checksum_func_gateway_realtime_url(
    ): Short
    fun uniffi_zennelor_core_checksum_func_gateway_reject_reason_header(
    ): Short
    fun uniffi_zennelor_core_checksum_func_glasses_state_context_line(
    ): Short
    fun uniffi_zennelor_core_checksum_func_glasses_state_requires_auth(
    ): Short
    fun uniffi_zennelor_core_checksum_func_hosted_media_key(
    ): Short
    fun uniffi_zennelor_core_checksum_func_interactive_ids(
    ): Short
    fun uniffi_zennelor_core_checksum_func_kokoro_speaker_id(
    ): Short
    fun uniffi_zennelor_core_checksum_func_kokoro_voice_ids(
    ): Short
    fun uniffi_zennelor_core_checksum_func_listening_mode_write_value(
    ): Short
    fun uniffi_zennelor_core_checksum_func_listening_on_default_true(
    ): Short
    fun uniffi_zennelor_core_checksum_func_local_conduct_floor(
    ): Short
    fun uniffi_zennelor_core_checksum_func_local_default_instructions(
    ): Short
    fun uniffi_zennelor_core_checksum_func_local_media_siblings_dropped_warn(
    ): Short
    fun uniffi_zennelor_core_checksum_func_memory_extract_request_body(
    ): Short
    fun uniffi_zennelor_core_checksum_func_memory_extracted_profile(
    ): Short
    fun uniffi_zennelor_core_checksum_func_memory_profile_render(
    ): Short
    fun uniffi_zennelor_core_checksum_func_meta_capability_profile(
    ): Short
    fun uniffi_zennelor_core_checksum_func_mp4_walk_init(
    ): Short
    fun uniffi_zennelor_core_checksum_func_mp4_walk_step(
    ): Short
    fun uniffi_zennelor_core_checksum_func_normalize_display_root(
    ): Short
    fun uniffi_zennelor_core_checksum_func_page_nav_id(
    ): Short
    fun uniffi_zennelor_core_checksum_func_paginate_display_tree(
    ): Short
    fun uniffi_zennelor_core_checksum_func_panel_for_device(
    ): Short
    fun uniffi_zennelor_core_checksum_func_parse_connection_page_config(
    ): Short
    fun uniffi_zennelor_core_checksum_func_parse_hex_color(
    ): Short
    fun uniffi_zennelor_core_checksum_func_parse_orientation(
    ): Short
    fun uniffi_zennelor_core_checksum_func_preparing_video_card(
    ): Short
    fun uniffi_zennelor_core_checksum_func_reconcile_environment(
    ): Short
    fun uniffi_zennelor_core_checksum_func_resolve_audio_gate(
    ): Short
    fun uniffi_zennelor_core_checksum_func_resolve_auto_model(
    ): Short
    fun uniffi_zennelor_core_checksum_func_resolve_camera_gate(
    ): Short
    fun uniffi_zennelor_core_checksum_func_resolve_capability_tiles(
    ): Short
    fun uniffi_zennelor_core_checksum_func_resolve_overflow(
    ): Short
    fun uniffi_zennelor_core_checksum_func_resolve_speak_route(
    ): Short
    fun uniffi_zennelor_core_checksum_func_scale_pcm16_gain(
    ): Short
    fun uniffi_zennelor_core_checksum_func_speak_playback_remainder_ms(
    ): Short
    fun uniffi_zennelor_core_checksum_func_step_focus(
    ): Short
    fun uniffi_zennelor_core_checksum_func_toggle_bool_default_true(
    ): Short
    fun uniffi_zennelor_core_checksum_func_toggle_display_value(
    ): Short
    fun uniffi_zennelor_core_checksum_func_toggle_explicitly_true(
    ): Short
    fun uniffi_zennelor_core_checksum_func_transcription_gate_open(
    ): Short
    fun uniffi_zennelor_core_checksum_func_validate_outgoing_audio(
    ): Short
    fun uniffi_zennelor_core_checksum_func_vendor_capability_profile(
    ): Short
    fun uniffi_zennelor_core_checksum_func_vendor_frame_rate_rung(
    ): Short
    fun uniffi_zennelor_core_checksum_func_vendor_max_video_seconds(
    ): Short
    fun uniffi_zennelor_core_checksum_func_vendor_photo_refusal(
    ): Short
    fun uniffi_zennelor_core_checksum_func_vendor_video_stream_refusal(
    ): Short
    fun uniffi_zennelor_core_checksum_func_wav_header(
    ): Short
    /**
     * Method checksums follow, named by object and method, so a change to one method's signature
     * is caught by the entry for that method.
     */
    fun uniffi_zennelor_core_checksum_method_brilliantcore_capture_photo(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_clear_display(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_connect(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_device(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_disconnect(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_on_connected(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_on_disconnected(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_on_packet(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_send_audio(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_send_lua(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_send_message(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_show_display(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_start_microphone(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantcore_stop_microphone(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_abort_capture_video(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_camera_stream_state(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_cancel_speak(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_capture_photo(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_capture_video(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_connect(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_current_session_url(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_device_model_id(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_device_vendor(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_disconnect(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_earcon(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_is_camera_paused(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_on_binary(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_on_closed(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_on_failure(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_on_open(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_on_text(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_record_audio(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_send_outbound(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_send_outgoing_audio_chunk(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_set_session_url(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_shutdown(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_speak(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_start_audio_stream(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_start_transcription_stream(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_start_video_stream(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_stop_audio_stream(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_stop_transcription_stream(
    ): Short
    fun uniffi_zennelor_core_checksum_method_browsersimcore_stop_video_stream(
    ): Short
    fun uniffi_zennelor_core_checksum_method_conversationloop_handle(
    ): Short
    fun uniffi_zennelor_core_checksum_method_conversationloop_set_silence_timeout_ms(
    ): Short
    fun uniffi_zennelor_core_checksum_method_conversationloop_state(
    ): Short
    fun uniffi_zennelor_core_checksum_method_endpointdecider_note_partial(
    ): Short
    fun uniffi_zennelor_core_checksum_method_endpointdecider_reset(
    ): Short
    fun uniffi_zennelor_core_checksum_method_endpointdecider_tick(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hostedmediaregistry_forget(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hostedmediaregistry_lookup(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hostedmediaregistry_record(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hostedmediaregistry_snapshot_json(
    ): Short
    fun uniffi_zennelor_core_checksum_method_interruptionclassifier_classify(
    ): Short
    fun uniffi_zennelor_core_checksum_method_orientationfocus_on_sample(
    ): Short
    fun uniffi_zennelor_core_checksum_method_orientationfocus_recentre(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_abort_capture_video(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_camera_stream_state(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_cancel_speak(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_capture_photo(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_capture_video(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_connect(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_connect_internal(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_disconnect(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_earcon(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_ensure_capture_session_self_heal(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_is_camera_paused(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_app_lifecycle_changed(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_audio_recorded(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_audio_route_changed(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_battery_low(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_call_state_changed(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_device_reachability_changed(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_device_session_created(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_device_session_started(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_device_state_changed(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_hinges_closed(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_phone_notification(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_photo_captured(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_registration_result(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_sdk_init_result(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_speak_completed(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_stream_opened(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_stream_state_changed(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_stt_started(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_thermal_alert(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_transcript(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_transport_error(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_on_video_captured(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_record_audio(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_shutdown(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_speak(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_start_transcription_stream(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realmetacore_stop_transcription_stream(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_append_history(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_cancel_compaction(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_cancel_speak(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_clear_history(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_connect(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_conversation_history(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_disconnect(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_greet(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_include_image(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_inject_system_context(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_inject_user_turn(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_on_closed(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_on_failure(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_on_mic_audio(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_on_open(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_on_text(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_replace_history(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_say(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_send_video_frame(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_set_audio_levels_enabled(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_set_memory_preamble(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_set_model(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_set_reasoning_effort(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_set_voice(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_submit_compacted(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_submit_tool_result(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimevoicecore_update_instructions(
    ): Short
    fun uniffi_zennelor_core_checksum_method_speechruntracker_reset(
    ): Short
    fun uniffi_zennelor_core_checksum_method_speechruntracker_tick(
    ): Short
    fun uniffi_zennelor_core_checksum_method_voicecore_cancel_registration(
    ): Short
    fun uniffi_zennelor_core_checksum_method_voicecore_notify_handler_finished(
    ): Short
    fun uniffi_zennelor_core_checksum_method_voicecore_register(
    ): Short
    fun uniffi_zennelor_core_checksum_method_voicecore_report_fired(
    ): Short
    fun uniffi_zennelor_core_checksum_method_voicecore_submit_transcript(
    ): Short
    /**
     * Constructors have their own checksums, including the restore constructor of
     * HostedMediaRegistry, so a change to a constructor's arguments is also caught at load.
     */
    fun uniffi_zennelor_core_checksum_constructor_brilliantcore_new(
    ): Short
    fun uniffi_zennelor_core_checksum_constructor_browsersimcore_new(
    ): Short
    fun uniffi_zennelor_core_checksum_constructor_conversationloop_new(
    ): Short
    fun uniffi_zennelor_core_checksum_constructor_endpointdecider_new(
    ): Short
    fun uniffi_zennelor_core_checksum_constructor_hostedmediaregistry_new(
    ): Short
    fun uniffi_zennelor_core_checksum_constructor_hostedmediaregistry_restore(
    ): Short
    fun uniffi_zennelor_core_checksum_constructor_interruptionclassifier_new(
    ): Short
    fun uniffi_zennelor_core_checksum_constructor_orientationfocus_new(
    ): Short
    fun uniffi_zennelor_core_checksum_constructor_realmetacore_new(
    ): Short
    fun uniffi_zennelor_core_checksum_constructor_realtimevoicecore_new(
    ): Short
    fun uniffi_zennelor_core_checksum_constructor_speechruntracker_new(
    ): Short
    fun uniffi_zennelor_core_checksum_constructor_voicecore_new(
    ): Short
    /**
     * These checksums cover methods that Kotlin implements and native code calls through the
     * vtables. A change in a callback's signature is therefore detected at load, just like a
     * change in a native function.
     */
    fun uniffi_zennelor_core_checksum_method_audiochunksink_on_audio_chunk(
    ): Short
    fun uniffi_zennelor_core_checksum_method_blebridge_connect(
    ): Short
    fun uniffi_zennelor_core_checksum_method_blebridge_write_tx(
    ): Short
    fun uniffi_zennelor_core_checksum_method_blebridge_write_audio(
    ): Short
    fun uniffi_zennelor_core_checksum_method_blebridge_disconnect(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantobserver_on_state_changed(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantobserver_on_photo(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantobserver_on_audio(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantobserver_on_audio_chunk(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantobserver_on_tap(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantobserver_on_click(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantobserver_on_imu(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantobserver_on_focus_step(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantobserver_on_device_log(
    ): Short
    fun uniffi_zennelor_core_checksum_method_brilliantobserver_on_handshake_failed(
    ): Short
    fun uniffi_zennelor_core_checksum_method_clock_now_ms(
    ): Short
    fun uniffi_zennelor_core_checksum_method_compactionsink_request_summary(
    ): Short
    fun uniffi_zennelor_core_checksum_method_dispatchobserver_on_intent(
    ): Short
    fun uniffi_zennelor_core_checksum_method_glassesstatesupplier_current_line(
    ): Short
    /**
     * Each method the hardware bridge implements is checked separately, so a bridge method added
     * or changed on only one side fails the load instead of a later callback.
     */
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_init_sdk(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_start_registration(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_create_device_session(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_start_device_session(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_stop_device_session(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_open_stream(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_close_stream(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_capture_photo(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_capture_video(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_abort_video_capture(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_record_audio(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_start_stt_session(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_stop_stt_session(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_speak(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_cancel_speak(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_earcon(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_start_hardware_observers(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_stop_hardware_observers(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hardwarebridge_has_mic_permission(
    ): Short
    fun uniffi_zennelor_core_checksum_method_hintsobserver_on_hints(
    ): Short
    fun uniffi_zennelor_core_checksum_method_logsink_log(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimeaudiosink_play(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimeaudiosink_cancel_playback(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimeobserver_on_event(
    ): Short
    fun uniffi_zennelor_core_checksum_method_realtimetoolsink_on_tool_call(
    ): Short
    fun uniffi_zennelor_core_checksum_method_statsobserver_on_stats(
    ): Short
    fun uniffi_zennelor_core_checksum_method_transcriptsink_on_transcript(
    ): Short
    fun uniffi_zennelor_core_checksum_method_transporteventobserver_on_event(
    ): Short
    fun uniffi_zennelor_core_checksum_method_videoframesink_on_video_frame(
    ): Short
    fun uniffi_zennelor_core_checksum_method_websocketbridge_connect(
    ): Short
    fun uniffi_zennelor_core_checksum_method_websocketbridge_send_text(
    ): Short
    fun uniffi_zennelor_core_checksum_method_websocketbridge_send_binary(
    ): Short
    fun uniffi_zennelor_core_checksum_method_websocketbridge_close(
    ): Short
    /**
     * Returns an Int that is compared at load with the contract version the bindings expect.
     * Unlike the checksums, it covers the shared calling conventions, such as buffer layout and
     * call-status handling, rather than any one function.
     */
    fun ffi_zennelor_core_uniffi_contract_version(
    ): Int

    /**
     * Both companion members are lazy, so merely referring to UniffiLib as a type loads nothing;
     * the native library is opened only when INSTANCE is first read.
     */
    companion object {
        /**
         * Every function in this interface is reached through this value, so its initializer is
         * the one place where loading, compatibility checks and callback installation are put in
         * order. A UniffiLib obtained by some other Native.load call would skip those steps.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // Binds this interface to the library whose name findLibraryName produces for
            // zennelor_core. If loading throws, lazy keeps no value and the next access to
            // INSTANCE tries the whole initializer again. JNA looks up each declared function by
            // name when it is first called, so a symbol missing from the library fails at that
            // call rather than here.
            Native.load(findLibraryName(componentName = "zennelor_core"), UniffiLib::class.java)
            
                .also { lib: UniffiLib ->
                    uniffiCheckContractApiVersion(lib)
                    // Runs after the contract-version check, so per-function checksums are
                    // compared only once the shared conventions are known to match. An exception
                    // from either check aborts the initializer before any callback table is
                    // installed.
                    uniffiCheckApiChecksums(lib)
                    // Callback tables are installed inside the lazy initializer, so the first
                    // reader of INSTANCE holds back other threads until all of them are in place.
                    // Every constructor is called through INSTANCE, so none can run before this.
                    uniffiCallbackInterfaceAudioChunkSink.register(lib)
                    uniffiCallbackInterfaceBleBridge.register(lib)
                    uniffiCallbackInterfaceBrilliantObserver.register(lib)
                    uniffiCallbackInterfaceClock.register(lib)
                    uniffiCallbackInterfaceCompactionSink.register(lib)
                    uniffiCallbackInterfaceDispatchObserver.register(lib)
                    uniffiCallbackInterfaceGlassesStateSupplier.register(lib)
                    uniffiCallbackInterfaceHardwareBridge.register(lib)
                    uniffiCallbackInterfaceHintsObserver.register(lib)
                    uniffiCallbackInterfaceLogSink.register(lib)
                    uniffiCallbackInterfaceRealtimeAudioSink.register(lib)
                    uniffiCallbackInterfaceRealtimeObserver.register(lib)
                    uniffiCallbackInterfaceRealtimeToolSink.register(lib)
                    uniffiCallbackInterfaceStatsObserver.register(lib)
                    uniffiCallbackInterfaceTranscriptSink.register(lib)
                    uniffiCallbackInterfaceTransportEventObserver.register(lib)
                    uniffiCallbackInterfaceVideoFrameSink.register(lib)
                    // If any register call here throws, the ones before it have already run, and
                    // the retry that lazy makes on the next access repeats the load and every
                    // registration.
                    uniffiCallbackInterfaceWebSocketBridge.register(lib)
                    
                }
        }

        
        /**
         * Independent of INSTANCE: reading one does not initialize the other, so creating the
         * cleaner does not load the native library.
         */
        internal val CLEANER: UniffiCleaner by lazy {
        
            // Runs once, on first access from any thread, because lazy defaults to synchronized
            // initialization; every later read returns the same cleaner.
            UniffiCleaner.create()
        
        }
    }
}
