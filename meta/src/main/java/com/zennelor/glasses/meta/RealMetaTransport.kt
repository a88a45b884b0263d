/*
 * Adapts the glasses transport interface onto a core object that holds the session logic and a
 * hardware bridge, turning the core's result types into ZennelorResult. Construction order
 * matters: the event flow and scope come first, then the bridge, then the core built from the
 * bridge and an observer over the event flow, and init links the two and starts the hardware
 * observers. Connection, capture, speech and transcription calls go through the core, while
 * display, frame and chunk streams and outgoing audio go straight to the bridge. One supervisor
 * scope owns all background work and is cancelled last in shutdown.
 */
package com.zennelor.glasses.meta

import android.app.Activity
import android.content.Context

import com.zennelor.glasses.core.ActiveStreamInfo
import com.zennelor.glasses.core.AudioChunk
import com.zennelor.glasses.core.AudioChunkConfig
import com.zennelor.glasses.core.AudioError
import com.zennelor.glasses.core.AudioRecordConfig
import com.zennelor.glasses.core.AudioRecording
import com.zennelor.glasses.core.CameraStreamState
import com.zennelor.glasses.core.CaptureError
import com.zennelor.glasses.core.ConnectError
import com.zennelor.glasses.core.DisplayNode
import com.zennelor.glasses.core.EarconSound
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.OutgoingAudioFidelity
import com.zennelor.glasses.core.OutgoingAudioQueue
import com.zennelor.glasses.core.PanelGeometry
import com.zennelor.glasses.core.Photo
import com.zennelor.glasses.core.PhotoConfig
import com.zennelor.glasses.core.RealMetaCapturePhotoResult
import com.zennelor.glasses.core.RealMetaCaptureVideoResult
import com.zennelor.glasses.core.RealMetaCore
import com.zennelor.glasses.core.RealMetaRecordAudioResult
import com.zennelor.glasses.core.RealMetaSpeakResult
import com.zennelor.glasses.core.ShellEventObserver
import com.zennelor.glasses.core.SpeakConfig
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptSink
import com.zennelor.glasses.core.TranscriptionConfig
import com.zennelor.glasses.core.TransportEvent
import com.zennelor.glasses.core.VideoClip
import com.zennelor.glasses.core.VideoConfig
import com.zennelor.glasses.core.VideoFrame
import com.zennelor.glasses.core.VideoFrameConfig
import com.zennelor.glasses.core.panelForDevice

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Built-in real-Meta transport. Composes [RealMetaCore] (all portable logic) with
 * [MetaHardwareBridge] (thin DAT SDK glue).
 */
class RealMetaTransport(
    private val applicationContext: Context,
    private val activityProvider: (() -> Activity?)? = null,
    private val eventLogger: EventLogger? = null,
) : GlassesTransport {

    /**
     * With no replay, a subscriber sees only events emitted after it subscribes; the 256-slot
     * buffer with DROP_OLDEST means emitting never suspends, and a slow subscriber loses the
     * oldest pending events once more than 256 are queued.
     */
    private val _events = MutableSharedFlow<TransportEvent>(
        replay = 0, extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: SharedFlow<TransportEvent> = _events.asSharedFlow()

    /**
     * SupervisorJob keeps one failing child, such as a chunk playback, from cancelling the scope
     * and its other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The bridge is built before the core because the core takes it as a constructor argument.
     */
    private val bridge = MetaHardwareBridge(applicationContext, activityProvider, eventLogger)
    private val outgoingAudio = OutgoingAudioQueue(
        scope,
        { rate, pcm -> bridge.playOutgoingAudioChunk(rate, pcm) },
        { bridge.flushOutgoingAudio() },
    )

    // The core is wired into the bridge after construction (bridge.attachCore) and the hardware
    // observers start last, all in init, in that order.
    internal val core = RealMetaCore(bridge, ShellEventObserver(_events))

    init {
        bridge.attachCore(core)
        bridge.startHardwareObservers()
    }

    override fun currentDeviceModelId(): String? = bridge.currentDeviceModelId()

    override suspend fun connect(deviceId: String?): ZennelorResult<Unit, out ConnectError> {
        // The core reports success as null and failure as the error itself, so null maps to
        // Ok(Unit).
        val err = core.connect(deviceId)
        return if (err == null) ZennelorResult.Ok(Unit) else ZennelorResult.Err(err)
    }

    override suspend fun disconnect() = core.disconnect()

    /**
     * Teardown runs in this order: the core first, then the bridge's observers and resources.
     */
    override suspend fun shutdown() {
        core.shutdown()
        bridge.stopHardwareObservers()
        bridge.teardown()
        // Cancelling the scope last also cancels any captureVideo recording, chunk playback or
        // flush that is still running in it.
        scope.cancel()
    }

    /**
     * Always HiFi, whatever device is connected.
     */
    override val outgoingAudioFidelity: OutgoingAudioFidelity get() = OutgoingAudioFidelity.HiFi

    override fun activeStreamInfo(): ActiveStreamInfo? = bridge.activeStreamInfo()
    override fun cameraStreamState(): CameraStreamState = core.cameraStreamState()

    override suspend fun capturePhoto(config: PhotoConfig): ZennelorResult<Photo, out CaptureError> =
        when (val r = core.capturePhoto(config.resolution, config.format, config.dedicatedCapture)) {
            is RealMetaCapturePhotoResult.Ok -> ZennelorResult.Ok(r.photo)
            is RealMetaCapturePhotoResult.Err -> ZennelorResult.Err(r.error)
        }

    // Run the recording in a child coroutine of this supervisor scope (so shutdown() cancels it).
    // If the caller is cancelled, abort the recording, wait for it to drain inside a
    // non-cancellable block, and re-throw only if the drain yields no result.
    override suspend fun captureVideo(config: VideoConfig): ZennelorResult<VideoClip, out CaptureError> {
        // The recording runs in the transport scope, not the caller's coroutine, so cancelling the
        // caller does not cancel it directly; only shutdown() or an abort ends it early.
        val deferred = scope.async {
            core.captureVideo(
                config.maxDurationSeconds, config.includeAudio, config.format,
                config.resolution, config.frameRate,
            )
        }
        // A normal result returns from inside the try, so code below this statement runs only
        // after a CancellationException, which includes coroutine cancellation on the JVM.
        val ce = try {
            return when (val r = deferred.await()) {
                is RealMetaCaptureVideoResult.Ok -> ZennelorResult.Ok(r.clip)
                is RealMetaCaptureVideoResult.Err -> ZennelorResult.Err(r.error)
            }
        } catch (e: CancellationException) {
            // fall through: drain the still-running recording, THEN re-throw
            e
        }
        // NonCancellable lets this block suspend even though the caller is already cancelled.
        // withTimeoutOrNull returns null after 11,000 ms (10,000 + 1,000), and the elvis then
        // re-throws the saved exception.
        val drained = withContext(NonCancellable) {
            scope.launch { core.abortCaptureVideo() } // completes(cancelled) -> unblocks drain
            // Drain for VIDEO_DRAIN_TIMEOUT_MS plus one second of headroom.
            withTimeoutOrNull(VIDEO_DRAIN_TIMEOUT_MS + 1_000) { deferred.await() }
        } ?: throw ce
        // A recording that finishes within the drain window is returned as a normal result, even
        // though the caller was cancelled.
        return when (drained) {
            is RealMetaCaptureVideoResult.Ok -> ZennelorResult.Ok(drained.clip)
            is RealMetaCaptureVideoResult.Err -> ZennelorResult.Err(drained.error)
        }
    }

    /**
     * Uses the same abort path as the cancellation drain in captureVideo, so a captureVideo still
     * in progress finishes with whatever result the core produces after the abort.
     */
    override suspend fun stopVideo() = core.abortCaptureVideo()

    override suspend fun recordAudio(config: AudioRecordConfig): ZennelorResult<AudioRecording, out AudioError> =
        when (val r = core.recordAudio(config.maxDurationSeconds, config.silenceTimeoutSeconds, config.quality)) {
            is RealMetaRecordAudioResult.Ok -> ZennelorResult.Ok(r.recording)
            is RealMetaRecordAudioResult.Err -> ZennelorResult.Err(r.error)
        }

    /**
     * The Ok case carries no payload back to the caller; only errors are forwarded.
     */
    override suspend fun speak(text: String, config: SpeakConfig): ZennelorResult<Unit, out AudioError> =
        when (val r = core.speak(text, config.voice, config.rate, config.pitch, config.volume, config.waitForCompletion)) {
            is RealMetaSpeakResult.Ok -> ZennelorResult.Ok(Unit)
            is RealMetaSpeakResult.Err -> ZennelorResult.Err(r.error)
        }

    override suspend fun cancelSpeak() = core.cancelSpeak()

    override suspend fun earcon(sound: EarconSound, volume: Float) = core.earcon(sound, volume)

    // Streaming audio egress: the bridge owns the player; the chunk is handed to it on the
    // transport scope so the caller never blocks.
    override fun sendOutgoingAudioChunk(sampleRate: Int, pcmBytes: ByteArray) {
        // Returns at once; the chunk is queued behind earlier ones, and the caller never waits
        // for playback or sees its outcome.
        outgoingAudio.send(sampleRate, pcmBytes)
    }

    /**
     * Fire-and-forget like sendOutgoingAudioChunk, so the flush may finish after this method
     * returns.
     */
    override fun cancelOutgoingAudio() {
        // Flush the bridge's player so cancellation takes effect immediately.
        outgoingAudio.cancel()
    }

    // Display egress is delegated to the bridge, which routes selection and back input to the
    // given callbacks.
    override suspend fun showDisplay(root: DisplayNode, onSelect: (String) -> Unit, onBack: (() -> Unit)?) =
        bridge.showDisplay(root, onSelect, onBack)

    override suspend fun clearDisplay() = bridge.clearDisplay()

    override val isDisplayCapable: Boolean get() = bridge.isDisplayCapable()

    // Panel geometry derived from the same display-capability gate as isDisplayCapable();
    // null for hardware without a display.
    override fun displayPanel(): PanelGeometry? =
        if (bridge.isDisplayCapable()) panelForDevice("rayban_display") else null

    override fun videoFrames(config: VideoFrameConfig): Flow<VideoFrame> = bridge.videoFramesFlow(config)

    override val isCameraPaused: Boolean get() = core.isCameraPaused()

    override fun audioChunks(config: AudioChunkConfig): Flow<AudioChunk> = bridge.audioChunksFlow(config)

    /**
     * Each collector starts its own transcription stream when collection begins. The stream id
     * ties this collector to the core's stream so that only that stream is stopped later.
     */
    override fun transcriptions(config: TranscriptionConfig): Flow<Transcript> = callbackFlow {
        val streamId = core.startTranscriptionStream(
            config.language,
            config.partial,
            object : TranscriptSink {
                override fun onTranscript(transcript: Transcript) {
                    trySend(transcript) // lossy trySend: never suspends the callback
                }
            },
        )
        // Suspends until the collector cancels or the channel closes, then stops this collector's
        // stream.
        awaitClose { core.stopTranscriptionStream(streamId) }
    }

    companion object {
        // Base drain timeout; captureVideo waits one extra second beyond it.
        private const val VIDEO_DRAIN_TIMEOUT_MS = 10_000L
    }
}
