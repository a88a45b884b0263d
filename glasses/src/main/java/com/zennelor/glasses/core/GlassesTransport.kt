package com.zennelor.glasses.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Stateful, vendor‑agnostic capture surface for one glasses adapter.
 *
 * State-transition events are observed through [events] (a hot [SharedFlow]). Blocking
 * operations are `suspend`.
 */
interface GlassesTransport {
    /** Hot flow of state-transition events. */
    val events: SharedFlow<TransportEvent>

    // Tier 0 — connection
    suspend fun connect(deviceId: String? = null): ZennelorResult<Unit, ConnectError>

    /**
     * Unlike connect, this returns no result, so the caller gets no failure report. Releasing
     * session resources is left to shutdown.
     */
    suspend fun disconnect()

    // Tier 1 — capture
    suspend fun capturePhoto(config: PhotoConfig): ZennelorResult<Photo, CaptureError>

    /**
     * The default stopVideo does nothing. On adapters that don't override it, a started capture
     * can't be cut short, and callers must wait for this result.
     */
    suspend fun captureVideo(config: VideoConfig): ZennelorResult<VideoClip, CaptureError>

    /**
     * Stop an in-progress [captureVideo]. Defaults to a no-op; adapters that support stopping
     * mid-capture override this.
     */
    suspend fun stopVideo() {}

    // Tier 2 — raw streams
    suspend fun recordAudio(config: AudioRecordConfig): ZennelorResult<AudioRecording, AudioError>

    /**
     * This is not suspend: it returns a Flow, and frames arrive while it is collected.
     * isCameraPaused reports whether this stream is paused. Adapters without per-stream pause
     * always report false, so false doesn't prove frames are flowing.
     */
    fun videoFrames(config: VideoFrameConfig): Flow<VideoFrame>

    /**
     * This yields a stream of chunks, while recordAudio returns one finished recording in a single
     * result. Both are raw device-mic capture. Transcriptions uses the mic as well.
     */
    fun audioChunks(config: AudioChunkConfig): Flow<AudioChunk>

    /** Device mic → streaming speech-to-text. */
    fun transcriptions(config: TranscriptionConfig): Flow<Transcript>

    /**
     * Whether the camera frame stream ([videoFrames]) is currently paused. Adapters without
     * per-stream camera pause keep the default `false`.
     */
    val isCameraPaused: Boolean get() = false

    /**
     * Record a denied capture with its operation, reason and message. Defaults to a no-op.
     */
    fun notifyCaptureDenied(op: String, reason: String, message: String) {}

    // Tier 3 — automation (voice TTS + local earcons)

    /** Speak [text] aloud. */
    suspend fun speak(
        text: String,
        config: SpeakConfig,
    ): ZennelorResult<Unit, AudioError>

    /** Cancel any in-flight speak. */
    suspend fun cancelSpeak()

    /** Play a UI-state cue at the given volume. */
    suspend fun earcon(
        sound: EarconSound,
        volume: Float,
    )

    /**
     * Queue a PCM chunk for the glasses to play, at [sampleRate] Hz. Defaults to a no-op for
     * adapters that don't support outgoing audio.
     */
    fun sendOutgoingAudioChunk(
        sampleRate: Int,
        pcmBytes: ByteArray,
    ) {}

    /**
     * Flush the outgoing-audio queue. No-op for adapters that don't override
     * [sendOutgoingAudioChunk].
     */
    fun cancelOutgoingAudio() {}

    /** What the glasses speaker actually plays. Defaults to [OutgoingAudioFidelity.HiFi]. */
    val outgoingAudioFidelity: OutgoingAudioFidelity get() = OutgoingAudioFidelity.HiFi

    /**
     * Snapshot of the current active stream's parameters, or `null` if none is known. Defaults to
     * `null`.
     */
    fun activeStreamInfo(): ActiveStreamInfo? = null

    /** Current camera stream state. Defaults to [CameraStreamState.IDLE]. */
    fun cameraStreamState(): CameraStreamState = CameraStreamState.IDLE

    // Tier 2 — display UI
    /**
     * Show a [DisplayNode] UI tree on the glasses display. No-op by default, for display-less
     * adapters ([isDisplayCapable]).
     */
    suspend fun showDisplay(
        root: DisplayNode,
        onSelect: (String) -> Unit,
        onBack: (() -> Unit)? = null,
    ) {}

    /** Remove the active UI tree. No-op by default. */
    suspend fun clearDisplay() {}

    /** Whether this adapter can render a [DisplayNode]. */
    val isDisplayCapable: Boolean get() = false

    /** Geometry of the display panel, or `null` when unknown or display-less. */
    fun displayPanel(): PanelGeometry? = null

    /** Why the video stream is unavailable, or `null` when it is available. */
    fun videoStreamUnavailable(): CaptureError? = null

    // Tier 4 — vendor-specific identity
    fun currentDeviceModelId(): String? = null

    /** The Meta vendor id whenever a device model is known, otherwise `null`. */
    fun currentVendorId(): String? = if (currentDeviceModelId() != null) GlassesVendor.META.wireId else null

    // Release underlying session resources.
    suspend fun shutdown()
}
