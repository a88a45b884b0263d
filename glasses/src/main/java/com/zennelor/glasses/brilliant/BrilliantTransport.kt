package com.zennelor.glasses.brilliant

import android.graphics.BitmapFactory

import com.zennelor.glasses.core.ActiveState
import com.zennelor.glasses.core.AudioChunk
import com.zennelor.glasses.core.AudioChunkConfig
import com.zennelor.glasses.core.AudioError
import com.zennelor.glasses.core.AudioRecordConfig
import com.zennelor.glasses.core.AudioRecording
import com.zennelor.glasses.core.BrilliantCore
import com.zennelor.glasses.core.BrilliantDevice
import com.zennelor.glasses.core.BrilliantObserver
import com.zennelor.glasses.core.CameraStatus
import com.zennelor.glasses.core.CaptureError
import com.zennelor.glasses.core.ClickAction
import com.zennelor.glasses.core.ConnectError
import com.zennelor.glasses.core.DeviceInfo
import com.zennelor.glasses.core.DeviceType
import com.zennelor.glasses.core.DisconnectCause
import com.zennelor.glasses.core.DisplayNode
import com.zennelor.glasses.core.EarconSound
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.FocusStep
import com.zennelor.glasses.core.GlassesState
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.GlassesVendor
import com.zennelor.glasses.core.LinkState
import com.zennelor.glasses.core.PanelGeometry
import com.zennelor.glasses.core.Photo
import com.zennelor.glasses.core.PhotoConfig
import com.zennelor.glasses.core.PhotoFormat
import com.zennelor.glasses.core.SpeakConfig
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptionConfig
import com.zennelor.glasses.core.TransportEvent
import com.zennelor.glasses.core.VideoClip
import com.zennelor.glasses.core.VideoConfig
import com.zennelor.glasses.core.VideoFrame
import com.zennelor.glasses.core.VideoFrameConfig
import com.zennelor.glasses.core.brilliantModelId
import com.zennelor.glasses.core.interactiveIds
import com.zennelor.glasses.core.panelForDevice
import com.zennelor.glasses.core.stepFocus
import com.zennelor.glasses.core.assistant.LocalSttRegistry
import com.zennelor.glasses.core.runtime.PcmSpeechRecognizer

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * [GlassesTransport] for Brilliant Labs Frame and Halo, driving the glasses
 * through [BrilliantCore] over the given [AndroidBleBridge].
 */
class BrilliantTransport(
    private val bridge: AndroidBleBridge,
) : GlassesTransport {

    /**
     * replay = 0, so new collectors see only events emitted after they subscribe; up to 64 events
     * can be buffered for slow collectors.
     */
    private val _events = MutableSharedFlow<TransportEvent>(
        extraBufferCapacity = 64,
        replay = 0,
    )
    override val events: SharedFlow<TransportEvent> = _events.asSharedFlow()

    /** Completed `true` once the core reports its channels live
     *  (`LinkState.READY`), `false` when the link drops or the handshake
     *  fails. Awaited by [connect]. */
    private var ready: CompletableDeferred<Boolean>? = null

    /** Completed by `BrilliantObserver.onPhoto` when the in-flight capture
     *  returns. */
    private var pendingPhoto: CompletableDeferred<ByteArray>? = null

    /** Application callbacks for the active tree. Held so the
     *  observer's tap/click/focus-step paths can route selection /
     *  back back to the application. */
    private var onSelect: ((String) -> Unit)? = null
    private var onBack: (() -> Unit)? = null

    private val core: BrilliantCore = BrilliantCore(bridge, Observer())

    init {
        // The core is attached to the bridge once, at construction, so bridge traffic reaches it
        // from the start.
        bridge.attach(core)
    }

    /** App-level microphone subscribers. Each [audioChunks]/[transcriptions]
     *  collector registers a sink; chunks fan out to all of them. The mic is
     *  shared, so [micUsers] counts subscribers: started on the first
     *  subscriber, stopped on the last. */
    private val micSinks = ConcurrentHashMap<UUID, (ByteArray) -> Unit>()
    private val micUsers = AtomicInteger(0)

    /** Rate in kHz the shared microphone was started at. */
    @Volatile
    private var micRateKhz: Int = 0

    /** Current focused node id. Stepped by focus events and re-rendered
     *  as the autofocus id. */
    private var focusedId: String? = null

    /** Tree-order list of focusable ids — used to compute next/prev
     *  steps without reaching back into the renderer. */
    private var focusableIds: List<String> = emptyList()

    /** The tree handed to [showDisplay] — re-rendered with a moved autofocus
     *  cursor when the user steps the focus. */
    private var shownRoot: DisplayNode? = null

    /** Registers a sink for microphone chunks and returns an id for
     *  [releaseMic]. Starts the shared microphone on the first subscriber. */
    internal fun retainMic(rateKhz: Int, sink: (ByteArray) -> Unit): UUID {
        val id = UUID.randomUUID()
        micSinks[id] = sink
        // Only the 0 to 1 transition starts the mic, so later subscribers' rateKhz is ignored and
        // the mic keeps the first subscriber's rate.
        if (micUsers.incrementAndGet() == 1) {
            micRateKhz = rateKhz
            runCatching { core.startMicrophone(rateKhz.toUByte()) }
                .onFailure { bridge.log("microphone: ${it.message}") }
        }
        return id
    }

    /** Release a subscriber. Stops the peripheral when it was the last one. */
    internal fun releaseMic(id: UUID) {
        // An unknown or already-released id returns here, so a double release cannot decrement the
        // count twice and stop the mic under a live subscriber.
        if (micSinks.remove(id) == null) return
        if (micUsers.decrementAndGet() <= 0) {
            // Keeps the count from staying negative, so the next retainMic still sees the 0 to 1
            // transition and starts the mic.
            micUsers.set(0)
            runCatching { core.stopMicrophone() }
                .onFailure { bridge.log("microphone: ${it.message}") }
        }
    }

    /** Fan a chunk out to every subscriber — recognizers, the assistant and
     *  the recorder all consume the SAME microphone. Wrapped per sink so one
     *  failing subscriber does not starve the rest. */
    private fun deliverMicChunk(pcm: ByteArray) {
        // Iterates a snapshot, so sinks added or removed during delivery do not affect this pass.
        for (sink in micSinks.values.toList()) {
            runCatching { sink(pcm) }
        }
    }

    /** The id asked for by the latest [connect] (the name filter), reported in the glasses state. */
    private var deviceId: String? = null

    /** True from [disconnect]/[shutdown] until the next [connect]: the drop is then user-requested. */
    private var leaving = false

    override suspend fun connect(deviceId: String?): ZennelorResult<Unit, ConnectError> {
        val gate = CompletableDeferred<Boolean>()
        // Each connect replaces the gate, so observer completions only reach the most recent
        // attempt.
        ready = gate
        this.deviceId = deviceId
        leaving = false
        core.connect(deviceId)
        // A timeout yields null, which is treated as failure; the core is then disconnected so it
        // is not left mid-connect.
        val ok = withTimeoutOrNull(CONNECT_TIMEOUT_MS) { gate.await() } ?: false
        return if (ok) ZennelorResult.Ok(Unit) else {
            core.disconnect()
            ZennelorResult.Err(ConnectError.NoDeviceAvailable)
        }
    }

    override suspend fun disconnect() {
        leaving = true
        core.disconnect()
    }

    override suspend fun shutdown() {
        // Unlike disconnect, this also tears down the BLE bridge.
        leaving = true
        core.disconnect()
        bridge.disconnect()
    }

    /**
     * Null until the core reports a device.
     */
    override fun currentVendorId(): String? =
        if (core.device() != null) GlassesVendor.BRILLIANT.wireId else null

    override fun currentDeviceModelId(): String? =
        core.device()?.brilliantModelId()

    override val isDisplayCapable: Boolean
        get() = core.device() != null

    override fun displayPanel(): PanelGeometry? =
        currentDeviceModelId()?.panelForDevice()

    /** Step the focus and re-render with the new autofocus id. Does
     *  nothing when there is no next id or no tree is shown. */
    private fun moveFocus(forward: Boolean) {
        // stepFocus returning null leaves the focus unchanged. The focus moves even when no tree
        // is shown, but nothing is repainted.
        val next = stepFocus(focusableIds, focusedId, forward) ?: return
        focusedId = next
        val tree = shownRoot ?: return
        runCatching { core.showDisplay(tree, next) }
            .onFailure { bridge.log("display: focus repaint failed — ${it.message}") }
    }

    override suspend fun showDisplay(
        root: DisplayNode,
        onSelect: (String) -> Unit,
        onBack: (() -> Unit)?,
    ) {
        this.onSelect = onSelect
        this.onBack = onBack
        // The callbacks are replaced before rendering; a failed render returns early and keeps the
        // previous tree and focus state.
        val rendered = runCatching { core.showDisplay(root, focusedId = null) }
            .getOrElse {
                bridge.log("display: ${it.message}")
                return
            }
        shownRoot = root
        focusableIds = interactiveIds(root)
        // Set before the focus repaint, so a tap or click already routes to this id.
        focusedId = rendered.firstInteractiveId

        // Re-render with the first interactive id focused; skipped when the
        // tree has none.
        rendered.firstInteractiveId?.let { initialId ->
            runCatching { core.showDisplay(root, initialId) }
                .onFailure { bridge.log("display: initial focus paint failed — ${it.message}") }
        }

        for (u in rendered.unsupported) bridge.log("display: $u")
        // clippedPx is unsigned, hence the 0u comparison.
        if (rendered.clippedPx > 0u) {
            bridge.log("display: ${rendered.clippedPx}px clipped — trees clip rather than scroll")
        }
    }

    override suspend fun clearDisplay() {
        runCatching { core.clearDisplay() }
            .onFailure { bridge.log("display: ${it.message}") }
    }

    /** Hand a chunk of pcm audio to the core for playback on the glasses. */
    override fun sendOutgoingAudioChunk(sampleRate: Int, pcmBytes: ByteArray) {
        runCatching { core.sendAudio(pcmBytes) }
            .onFailure { bridge.log("audio: ${it.message}") }
    }

    /** **Not wired in this build.** Returns `AudioError.PlatformError` —
     *  see the [NOT_WIRED_TTS] message. Frame has NO SPEAKER at all, so it
     *  never speaks regardless; Halo's can be reached via
     *  [sendOutgoingAudioChunk] once someone supplies a TTS engine. */
    override suspend fun speak(text: String, config: SpeakConfig): ZennelorResult<Unit, AudioError> =
        ZennelorResult.Err(
            AudioError.PlatformError(
                code = "brilliant_tts_not_wired",
                message = NOT_WIRED_TTS,
            ),
        )

    /** No-op: [speak] is not wired, so there is nothing to cancel. */
    override suspend fun cancelSpeak() {}

    /** No-op on Brilliant. */
    override suspend fun earcon(sound: EarconSound, volume: Float) {}

    override suspend fun capturePhoto(config: PhotoConfig): ZennelorResult<Photo, CaptureError> {
        val gate = CompletableDeferred<ByteArray>()
        pendingPhoto = gate
        try {
            core.capturePhoto(config.resolution)
        } catch (e: Exception) {
            pendingPhoto = null
            return ZennelorResult.Err(
                CaptureError.PlatformError(
                    code = "brilliant_capture_request_failed",
                    message = "The capture request could not be sent: ${e.message}",
                ),
            )
        }
        val jpeg = try {
            withTimeoutOrNull(PHOTO_TIMEOUT_MS) { gate.await() }
        } finally {
            // Cleared on every exit path, so a photo arriving after a timeout finds no gate and is
            // dropped.
            pendingPhoto = null
        }
        // An empty payload is reported the same way as no payload at all.
        if (jpeg == null || jpeg.isEmpty()) {
            return ZennelorResult.Err(
                CaptureError.PlatformError(
                    code = "brilliant_photo_timeout",
                    message = "The glasses did not return a still within ${PHOTO_TIMEOUT_MS / 1000}s. A photo " +
                        "crosses BLE one chunk at a time, so a weak link or a large quality setting can exceed " +
                        "this; retry, or request a lower Resolution.",
                ),
            )
        }
        val path = writeCacheJpeg(jpeg) ?: return ZennelorResult.Err(
            CaptureError.PlatformError(
                code = "brilliant_photo_write_failed",
                message = "The still arrived (${jpeg.size} bytes) but could not be written to the cache directory.",
            ),
        )
        // Dimensions from the header only — no full decode for a still of
        // unknown size.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds this only fills outWidth/outHeight. On undecodable bytes they
        // are -1, which is why both are clamped to 0.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
        return ZennelorResult.Ok(
            Photo(
                uri = path,
                width = options.outWidth.coerceAtLeast(0),
                height = options.outHeight.coerceAtLeast(0),
                format = PhotoFormat.JPEG,
                exif = null,
            ),
        )
    }

    /** Persist the JPEG into the app cache and return its `file:` uri.
     *  One file per capture, so a later photo cannot overwrite an earlier
     *  one. */
    private fun writeCacheJpeg(jpeg: ByteArray): String? = runCatching {
        val dir = File(bridge.appContext.cacheDir, "zennelor-brilliant")
        // The mkdirs result is not checked; if the directory is missing, writeBytes throws and
        // getOrNull yields null.
        dir.mkdirs()
        // A random name per capture, so concurrent or repeated captures never share a file.
        val out = File(dir, "photo-${UUID.randomUUID()}.jpg")
        out.writeBytes(jpeg)
        out.toURI().toString()
    }.getOrNull()

    /** Always [CaptureError.PlatformError] — [videoStreamUnavailable]
     *  says why. */
    override suspend fun captureVideo(config: VideoConfig): ZennelorResult<VideoClip, CaptureError> =
        ZennelorResult.Err(videoStreamUnavailable())

    /** A bounded, discrete recording over this device's audio seam: collect
     *  [transcriptions] for at most [AudioRecordConfig.maxDurationSeconds]
     *  (or the 120 s safety cap) and stop at the FIRST FINAL transcript —
     *  a one-shot command then returns as soon as the phrase is complete
     *  rather than waiting the window out in silence.
     *
     *  No raw audio is returned: [AudioRecording.pcm] is null. */
    override suspend fun recordAudio(
        config: AudioRecordConfig,
    ): ZennelorResult<AudioRecording, AudioError> {
        val startedMs = System.currentTimeMillis()
        // For example, maxDurationSeconds = 5 gives a 5000 ms window. A value of 0 times out at
        // once, so nothing is seen and the no-recogniser error is returned.
        val capMs = config.maxDurationSeconds?.let { it * 1000L } ?: RECORD_HARD_CAP_MS
        var best = ""
        var sawAnything = false
        // A FINAL ends the utterance: throwing out of the collector ends the
        // flow and runs the recogniser/mic teardown in one move.
        withTimeoutOrNull(capMs) {
            try {
                transcriptions(TranscriptionConfig()).collect { t ->
                    sawAnything = true
                    when (t) {
                        is Transcript.Partial -> {
                            if (t.text.isNotBlank()) best = t.text
                        }
                        is Transcript.Final -> {
                            if (t.text.isNotBlank()) best = t.text
                            // Throwing out of collect cancels the callbackFlow, which runs its
                            // awaitClose block, so the mic subscription is released and the
                            // recogniser stopped before recordAudio returns.
                            throw RecordingComplete()
                        }
                    }
                }
            } catch (_: RecordingComplete) {
            }
        }
        // The duration includes recogniser warm-up and the time to the first final, not only
        // speech.
        val durationMs = System.currentTimeMillis() - startedMs
        // A flow that closes without emitting anything means no recogniser started. If anything
        // was seen, even blank partials, the result is Ok, possibly with an empty transcript.
        if (best.isBlank() && !sawAnything) {
            return ZennelorResult.Err(
                AudioError.PlatformError(
                    code = "brilliant_record_no_recognizer",
                    message = "recordDiscrete produced nothing: no speech recogniser could be reached " +
                        "for glasses audio on this device. Register the on-device tier " +
                        "(com.zennelor:glasses-local-voice), or collect audio.audioChunks() " +
                        "and run your own recogniser.",
                ),
            )
        }
        return ZennelorResult.Ok(
            AudioRecording(
                transcript = best,
                audioDurationMs = durationMs,
                rawAudioUri = null,
            ),
        )
    }

    /** Never emits: neither device has a video primitive or a codec, and a
     *  frame-by-frame bitmap path over this BLE link is not viable. */
    override fun videoFrames(config: VideoFrameConfig): Flow<VideoFrame> {
        bridgeLog(
            "videoFrames: unavailable on Brilliant — neither device has a video primitive or a codec, " +
                "and frame-by-frame bitmaps over BLE are not viable at this link speed.",
        )
        return emptyFlow()
    }

    /** Not a platform-support gap: neither Brilliant device has a video
     *  primitive or a codec, so there is no stream possible. */
    override fun videoStreamUnavailable(): CaptureError = CaptureError.PlatformError(
        code = "brilliant_no_video",
        message = "Neither Brilliant device has a video primitive or a codec, and frame-by-frame " +
            "bitmaps over BLE are not viable at this link speed. Capture stills instead once " +
            "the camera path lands.",
    )

    override fun audioChunks(config: AudioChunkConfig): Flow<AudioChunk> = callbackFlow {
        // Mic rate in kHz: 16 when the caller asks for 16 kHz or more, else 8.
        val rateKhz = if (config.sampleRate >= 16000) 16 else 8
        val handle = retainMic(rateKhz) { pcm ->
            trySend(
                AudioChunk(
                    timestampMs = System.currentTimeMillis(),
                    sampleRate = micRateKhz * 1000,
                    data = pcm,
                ),
            )
        }
        awaitClose { releaseMic(handle) }
    }

    override fun transcriptions(config: TranscriptionConfig): Flow<Transcript> = callbackFlow {
        val ctx = bridge.appContext
        // Prefer the registered on-device recogniser when it is present and
        // reports ready after warming up.
        val local = LocalSttRegistry.resolve()?.also { runCatching { it.warmUp() } }
            ?.takeIf { runCatching { it.isReady() }.getOrDefault(false) }
        if (local != null) {
            // The recogniser is started before the mic is retained, so it is running when the
            // first chunk is fed.
            local.start(config) { trySend(it) }
            // 16000 / 1000 = 16, the kHz value the mic is started at.
            val handle = retainMic(MIC_SAMPLE_RATE_HZ / 1000) { pcm ->
                local.feed(pcm, MIC_SAMPLE_RATE_HZ)
            }
            awaitClose { releaseMic(handle); local.stop() }
            return@callbackFlow
        }
        if (!PcmSpeechRecognizer.isSupported(ctx)) {
            bridgeLog(
                "transcriptions: this device's speech recogniser cannot be handed audio, " +
                    "so glasses audio cannot reach it. Use glasses.assistant (which consumes " +
                    "the same chunks), or collect audio.audioChunks() and run your own.",
            )
            // Closing without a cause ends the flow normally with no emissions, which recordAudio
            // reports as no recogniser.
            close()
            return@callbackFlow
        }
        // Otherwise the platform recogniser, fed the same microphone chunks;
        // it runs only while this flow is collected.
        val rate = MIC_SAMPLE_RATE_HZ
        val stt = PcmSpeechRecognizer(ctx, rate)
        // The error callback closes the flow, and awaitClose then releases the mic and stops the
        // recogniser.
        stt.start(config, { trySend(it) }, {
            bridgeLog("transcriptions: ${it.message}")
            close()
        }) // a recogniser error ends the flow
        val handle = retainMic(rate / 1000) { pcm -> stt.feed(pcm) }
        awaitClose { releaseMic(handle); stt.stop() }
    }

    private fun bridgeLog(s: String) = bridge.log(s)

    private inner class Observer : BrilliantObserver {
        override fun onStateChanged(state: LinkState) {
            // The glasses state is published before the connect is decided, so a caller that
            // returns from connect already finds it on [events].
            val id = deviceId ?: core.device()?.brilliantModelId() ?: GlassesVendor.BRILLIANT.wireId
            when (state) {
                LinkState.CONNECTING -> _events.tryEmit(TransportEvent.StateChanged(GlassesState.Connecting(id)))
                LinkState.READY -> core.device()?.let { d ->
                    val info = DeviceInfo(id, d.name, "", DeviceType.UNKNOWN, GlassesVendor.BRILLIANT.wireId, d.brilliantModelId())
                    _events.tryEmit(TransportEvent.StateChanged(GlassesState.Active(ActiveState.Connected(info, CameraStatus.READY))))
                }
                LinkState.DISCONNECTED -> {
                    val cause = if (leaving) DisconnectCause.UserRequested else DisconnectCause.DeviceDroppedConnection
                    _events.tryEmit(TransportEvent.StateChanged(GlassesState.Disconnected(cause)))
                }
                LinkState.CONNECTED -> {}
            }
            when (state) {
                // Completing an already-completed deferred is a no-op, so the first of READY,
                // DISCONNECTED or handshake failure decides the connect.
                LinkState.READY -> ready?.complete(true)
                LinkState.DISCONNECTED -> ready?.complete(false) // fail a connect that dropped mid-bring-up
                else -> {}
            }
        }

        override fun onPhoto(jpeg: ByteArray) {
            // Null when no capture is pending, so the still is discarded.
            pendingPhoto?.complete(jpeg)
        }

        override fun onAudio(pcm: ByteArray) {
            // Not used: microphone audio arrives through onAudioChunk.
        }

        override fun onAudioChunk(pcm: ByteArray) {
            deliverMicChunk(pcm)
        }

        override fun onTap() {
            // On Frame a tap selects the focused item; elsewhere it steps
            // the focus back.
            when (core.device()) {
                // Nothing is selected while no item is focused.
                BrilliantDevice.FRAME -> onSelect?.let { cb -> focusedId?.let(cb) }
                else -> moveFocus(forward = false)
            }
        }

        override fun onClick(kind: ClickAction) {
            when (kind) {
                ClickAction.SINGLE -> moveFocus(forward = true)
                // A double click selects the focused item, and a long press goes back.
                ClickAction.DOUBLE -> onSelect?.let { cb -> focusedId?.let(cb) }
                ClickAction.LONG -> onBack?.invoke()
            }
        }

        override fun onImu(data: ByteArray) {
            // IMU data is not used.
        }

        override fun onFocusStep(step: FocusStep) {
            // Any step other than NEXT moves backward.
            moveFocus(forward = step == FocusStep.NEXT)
        }

        override fun onDeviceLog(line: String) {
            bridgeLog("device: $line")
        }

        override fun onHandshakeFailed(reason: String) {
            bridgeLog("handshake failed: $reason")
            // Fail the pending connect rather than stalling until the
            // connect timeout.
            ready?.complete(false)
        }
    }

    /** Stack-less signal that ends [recordAudio]'s collection at the first
     *  final transcript. */
    private class RecordingComplete : RuntimeException(null, null, false, false)

    private companion object {
        /** Time allowed for the link to reach READY in [connect]. */
        const val CONNECT_TIMEOUT_MS = 45_000L

        /** Time allowed for a still to arrive in [capturePhoto]. */
        const val PHOTO_TIMEOUT_MS = 30_000L

        /** Hard stop for `recordDiscrete` when the caller did not set
         *  `maxDurationSeconds`: speech recognition is for utterances, and
         *  an unbounded collection must still end somewhere. */
        const val RECORD_HARD_CAP_MS = 120_000L

        /** The rate the phone-side recognisers are fed glasses microphone
         *  audio at. */
        const val MIC_SAMPLE_RATE_HZ = 16_000

        /** Diagnostic returned by [speak]. */
        const val NOT_WIRED_TTS =
            "Reaching Halo's speaker needs a phone-side TTS engine feeding sendOutgoingAudioChunk; the " +
                "audio transport itself is built. Brilliant Frame has NO SPEAKER at all — branch on the " +
                "speaker capability rather than assuming a display device can talk."
    }
}
