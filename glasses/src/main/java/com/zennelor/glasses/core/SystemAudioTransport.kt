package com.zennelor.glasses.core

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The **zero-vendor** transport.
 *
 * It runs with **no vendor SDK at all**: voice works through the phone's BT audio
 * routing, while camera operations return `CaptureError.PlatformError`
 * ("hardware unavailable") rather than "unsupported".
 *
 * A [GlassesTransport] whose core is driven through [RealMetaCore] with a
 * [SystemAudioHardwareBridge]. The camera and display verbs can't report via the
 * bus, so they're synchronous across the transport boundary.
 *
 * Construct with the hosting app's context — e.g.
 * `SystemAudioTransport(applicationContext)`.
 */
class SystemAudioTransport @JvmOverloads constructor(
    applicationContext: Context,
    /**
     * Optional diagnostic sink, forwarded to the hardware bridge.
     */
    eventLogger: EventLogger? = null,
) : GlassesTransport {

    companion object {
        const val SYSTEM_AUDIO_VENDOR = "system_audio"
    }

    /**
     * The SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * No replay, so events emitted before a collector subscribes are lost. With DROP_OLDEST and
     * 256 slots, emitting never suspends or fails; a collector more than 256 events behind loses
     * the oldest ones.
     */
    private val _events = MutableSharedFlow<TransportEvent>(
        replay = 0, extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: SharedFlow<TransportEvent> = _events.asSharedFlow()

    // The hardware surface, then the core, forwarding bus events onto the Flow.
    private val bridge = SystemAudioHardwareBridge(applicationContext, eventLogger)
    private val outgoingAudio = OutgoingAudioQueue(
        scope,
        { rate, pcm -> bridge.audio.playOutgoingAudioChunk(rate, pcm) },
        { bridge.audio.flushOutgoingAudio() },
    )
    private val core = RealMetaCore(
        bridge,
        object : TransportEventObserver {
            override fun onEvent(event: TransportEvent) {
                // The bus callback can't suspend, so tryEmit is used; given the overflow policy
                // above it always succeeds.
                _events.tryEmit(event)
            }
        },
    )

    /**
     * The core must be attached before the observers start, so hardware changes seen at startup
     * have a core to reach.
     */
    init {
        // Attach the core to the bridge, then start the hardware observers.
        bridge.attachCore(core)
        bridge.startHardwareObservers()
    }

    override fun currentVendorId(): String = SYSTEM_AUDIO_VENDOR
    // Zero-vendor transport: there is no named glasses model.
    override fun currentDeviceModelId(): String? = null

    /**
     * The core returns null on success and a ConnectError otherwise.
     */
    override suspend fun connect(deviceId: String?): ZennelorResult<Unit, ConnectError> =
        core.connect(deviceId)?.let { ZennelorResult.Err(it) } ?: ZennelorResult.Ok(Unit)

    override suspend fun disconnect() { core.disconnect() }

    /**
     * Order matters: the core stops first, then the observers, then the bridge is released. The
     * scope is cancelled last, which also cancels any outgoing-audio launches still pending.
     */
    override suspend fun shutdown() {
        core.shutdown()
        bridge.stopHardwareObservers()
        bridge.teardown()
        scope.cancel()
    }

    // ── Camera — unavailable on this transport ──────────────────────────────
    //
    // The wearable's camera lives behind a vendor SDK; this transport doesn't have
    // one, so camera verbs return `PlatformError` ("hardware unavailable").

    override suspend fun capturePhoto(config: PhotoConfig): ZennelorResult<Photo, CaptureError> =
        ZennelorResult.Err(noCameraRefusal("capturePhoto"))

    override suspend fun captureVideo(config: VideoConfig): ZennelorResult<VideoClip, CaptureError> =
        ZennelorResult.Err(noCameraRefusal("captureVideo"))

    /**
     * This completes at once with no frames; videoStreamUnavailable supplies the reason.
     */
    override fun videoFrames(config: VideoFrameConfig): Flow<VideoFrame> = emptyFlow()

    override fun videoStreamUnavailable(): CaptureError = noCameraRefusal("video_frames")

    override val isCameraPaused: Boolean get() = false     // no camera to pause

    // No display exists on the system-audio transport, so it is not display-capable.
    override val isDisplayCapable: Boolean get() = false

    /**
     * Refusal for a camera verb on the system-audio transport.
     *
     * The message explains that this transport carries voice only and names the fix:
     * add a vendor glasses module.
     */
    private fun noCameraRefusal(op: String): CaptureError = CaptureError.PlatformError(
        code = "system_audio_no_camera",
        message = "$op is not available on the system-audio transport: it reaches the glasses " +
            "through the phone's Bluetooth audio routing, which carries voice only — no vendor " +
            "SDK is connected, so there is no camera path. Voice primitives (assistant, " +
            "transcriptions, recordDiscrete, speak, audioChunks) are fully functional. For Meta " +
            "glasses, add implementation(\"com.zennelor:glasses-meta:${LibraryVersion.VERSION}\") " +
            "— it self-registers, so the dependency is the whole change and no code moves. " +
            "com.zennelor:glasses is vendorless by design, so camera and display need a vendor " +
            "transport. Guard the call on glasses.capabilities.camera.",
    )

    // ── Audio ───────────────────────────────────────────────────────────────

    override suspend fun recordAudio(config: AudioRecordConfig):
        ZennelorResult<AudioRecording, AudioError> =
        when (val r = core.recordAudio(config.maxDurationSeconds, config.silenceTimeoutSeconds, config.quality)) {
            is RealMetaRecordAudioResult.Ok -> ZennelorResult.Ok(r.recording)
            is RealMetaRecordAudioResult.Err -> ZennelorResult.Err(r.error)
        }

    override fun audioChunks(config: AudioChunkConfig): Flow<AudioChunk> =
        // Routed through the bridge's audio plane.
        bridge.audio.audioChunksFlow(config)

    /**
     * Each collector opens its own transcription stream. Cancelling collection closes the flow,
     * and awaitClose then stops that stream.
     */
    override fun transcriptions(config: TranscriptionConfig): Flow<Transcript> = callbackFlow {
        val sink = object : TranscriptSink {
            // trySend never blocks the sink; a transcript is dropped if the channel buffer is full
            // or the flow is already closed.
            override fun onTranscript(transcript: Transcript) { trySend(transcript) }
        }
        val streamId = core.startTranscriptionStream(config.language, config.partial, sink)
        awaitClose { core.stopTranscriptionStream(streamId) }
    }

    override suspend fun speak(text: String, config: SpeakConfig): ZennelorResult<Unit, AudioError> =
        when (val r = core.speak(text, config.voice, config.rate, config.pitch, config.volume, config.waitForCompletion)) {
            is RealMetaSpeakResult.Ok -> ZennelorResult.Ok(Unit)
            is RealMetaSpeakResult.Err -> ZennelorResult.Err(r.error)
        }

    override suspend fun cancelSpeak() { core.cancelSpeak() }
    override suspend fun earcon(sound: EarconSound, volume: Float) { core.earcon(sound, volume) }

    /**
     * This is fire-and-forget so the caller never suspends. After shutdown the scope is cancelled,
     * so later chunks are not played.
     */
    override fun sendOutgoingAudioChunk(sampleRate: Int, pcmBytes: ByteArray) {
        outgoingAudio.send(sampleRate, pcmBytes)
    }
    override fun cancelOutgoingAudio() { outgoingAudio.cancel() }
}
