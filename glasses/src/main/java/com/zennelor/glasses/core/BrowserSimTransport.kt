package com.zennelor.glasses.core

import android.graphics.BitmapFactory
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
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
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Android `GlassesTransport` impl for the browser simulator.
 *
 * The transport is a thin shim over `BrowserSimCore`: the WS state machine,
 * capture, TTS and handshake logic live in the core. The transport forwards
 * capability calls into the core, owns the callbackFlow bridges for the
 * streaming subscriptions, routes inbound display frames to the registered
 * handlers and probes the local MCP backchannel for a `sim_*` install id.
 */
class BrowserSimTransport(
    initialSessionUrl: String?,
    httpClient: OkHttpClient? = null,
    pendingMode: Boolean = false,
    deviceInstallId: String? = null,
    pendingBaseUrl: String = "wss://sim-gateway.example",
    /**
     * URLs probed via HTTP for the local `sim_*` install id. Tried in order;
     * the first successful response carrying a `mcpInstallId` wins. Pass an
     * empty list to disable the probe.
     */
    private val mcpWhoamiUrls: List<String> = listOf(
        "http://localhost:31337/whoami",
        "http://10.0.2.2:31337/whoami",
    ),
    hostAppPackageName: String? = null,
    /** Receives runtime events raised by inbound display frames; `null` drops them. */
    private val eventLogger: EventLogger? = null,
) : GlassesTransport {

    companion object {
        const val PROTOCOL_VERSION = 1

        private const val VIDEO_DRAIN_TIMEOUT_MS = 10_000L

        /** Per-URL HTTP probe deadline for `/whoami`. */
        private const val MCP_PROBE_TIMEOUT_MS = 1_500L
    }

    /**
     * With no replay, events emitted before a subscriber attaches are lost. DROP_OLDEST means
     * tryEmit never fails and never suspends.
     */
    private val _events = MutableSharedFlow<TransportEvent>(
        replay = 0,
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: SharedFlow<TransportEvent> = _events.asSharedFlow()

    private val _incomingTextFrames = MutableSharedFlow<JsonObject>(
        replay = 0,
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Parsed inbound text frames for the transport-side collectors. */
    val incomingTextFrames: SharedFlow<JsonObject> = _incomingTextFrames.asSharedFlow()

    private val scopeJob = SupervisorJob()
    private val scope = CoroutineScope(scopeJob + Dispatchers.Default)
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Last `gateway_token` seen on the wire; null pre-handshake. */
    @Volatile
    var simGatewayToken: String? = null
        private set

    /**
     * Whether the active sim device has a display. Set from the
     * `display_capable` field of inbound `session_init`, `session_attached`
     * and `device_changed` frames; stays `false` until the gateway reports
     * otherwise.
     */
    @Volatile
    private var simDisplayCapable: Boolean = false

    /**
     * Emitted every time the sim's device state may have changed (session
     * grant and `device_changed`). `extraBufferCapacity` so the inbound-frame
     * emit never suspends.
     */
    internal val deviceStateChanges: MutableSharedFlow<Unit> =
        MutableSharedFlow(extraBufferCapacity = 8)

    /**
     * Handlers for inbound `display_select` / `display_back` frames, set by
     * [showDisplay] and cleared by [clearDisplay]. The collector reads the
     * currently attached handler per frame, so a re-push delivers to the
     * newest closure. The collector is started lazily on the first
     * [showDisplay].
     */
    private val displaySelectHandler = AtomicReference<((String) -> Unit)?>(null)
    private val displayBackHandler = AtomicReference<(() -> Unit)?>(null)
    private val displayCollectorStarted = AtomicBoolean(false)

    /**
     * A read timeout of 0 means none, so a quiet WebSocket is not closed for idling. The 20 s
     * pings keep it alive. An injected client is used unchanged.
     */
    private val http: OkHttpClient = httpClient ?: OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * The bridge's `rawTextFrameObserver` callback fires per inbound frame: it tracks
     * the gateway token and display capability and republishes the parsed
     * frame on [_incomingTextFrames].
     */
    private val bridge: OkHttpWebSocketBridge = OkHttpWebSocketBridge(
        http = http,
        rawTextFrameObserver = { text: String ->
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            if (obj != null) {
                // Frames that are not JSON objects were discarded above and are neither tracked
                // nor republished.
                val type = (obj["type"] as? JsonPrimitive)?.contentOrNull
                if (type == "session_init" || type == "session_attached") {
                    val t = (obj["gateway_token"] as? JsonPrimitive)?.contentOrNull
                    // A frame without a token keeps the last known token rather than clearing it.
                    if (t != null) simGatewayToken = t
                    (obj["display_capable"] as? JsonPrimitive)?.let {
                        // Only a JSON true, or the string "true", enables the display. Any other
                        // value disables it, and a missing field leaves the previous value in
                        // place.
                        simDisplayCapable = it.content == "true"
                    }
                    // The return value is ignored. If a subscriber is slow and all 8 buffer slots
                    // are full, the signal is dropped rather than blocking the socket callback.
                    deviceStateChanges.tryEmit(Unit)
                }
                // A device switch on the still-attached session carries the
                // display flag as its own update.
                if (type == "device_changed") {
                    (obj["display_capable"] as? JsonPrimitive)?.let {
                        simDisplayCapable = it.content == "true"
                    }
                    deviceStateChanges.tryEmit(Unit)
                }
                // This is published after the token and flag updates, so collectors reacting to
                // the frame already see the new state. Past 128 pending frames, the oldest are
                // dropped.
                _incomingTextFrames.tryEmit(obj)
            }
        },
    )

    private val core: BrowserSimCore = BrowserSimCore(
        bridge = bridge,
        events = ShellEventObserver(_events),
        log = AndroidLogSink,
        clock = SystemClock,
        config = BrowserSimConfig(
            clientMetadata = ClientMetadata(
                sdk = "zennelor-glasses-core",
                sdkVersion = LibraryVersion.VERSION,
                platform = "android",
                reachableVendors = VendorTransports.reachableVendorIds(),
            ),
            initialSessionUrl = initialSessionUrl,
            pendingMode = pendingMode,
            deviceInstallId = deviceInstallId,
            pendingBaseUrl = pendingBaseUrl,
            hostAppPackageName = hostAppPackageName,
        ),
    )

    init {
        // The bridge forwards inbound frames to the core, which only exists
        // after the bridge, so it is attached post-construction.
        bridge.attachCore(core)
    }

    /** streamId -> metadata. Multiple concurrent subscribers = multiple rows. */
    private val activeVideoStreams = ConcurrentHashMap<String, ActiveStreamInfo>()

    /** Metadata of the first active video stream, if any. */
    override fun activeStreamInfo(): ActiveStreamInfo? = activeVideoStreams.values.firstOrNull()

    override fun cameraStreamState(): CameraStreamState =
        core.cameraStreamState()

    /**
     * The core's device model id, falling back to a display or non-display
     * model depending on [simDisplayCapable].
     */
    override fun currentDeviceModelId(): String =
        core.deviceModelId() ?: if (simDisplayCapable) "rayban_display" else "rayban_meta"

    /** The vendor reported by the core, falling back to META before the gateway reports one. */
    override fun currentVendorId(): String =
        core.deviceVendor() ?: GlassesVendor.META.wireId

    override fun videoStreamUnavailable(): CaptureError? =
        vendorVideoStreamRefusal(currentVendorId())

    suspend fun setSessionUrl(url: String?) {
        core.setSessionUrl(url)
    }

    suspend fun currentSessionUrl(): String? = core.currentSessionUrl()

    override suspend fun connect(deviceId: String?): ZennelorResult<Unit, ConnectError> {
        // Probe the local MCP backchannel for a `sim_*` identity first.
        val mcpInstallId = probeMcpInstallId()
        // The probe runs on every connect. With the default two URLs it can delay the core connect
        // by up to about 3 s, at 1.5 s per URL.
        val err = core.connect(mcpInstallId = mcpInstallId)
        // A null error from the core means the connection succeeded.
        return if (err == null) ZennelorResult.Ok(Unit) else ZennelorResult.Err(err)
    }

    override suspend fun disconnect() {
        core.disconnect()
    }

    override suspend fun shutdown() {
        // The core shuts down first, then cancelling the scope ends the display collector and any
        // capture still running on it.
        core.shutdown()
        // The transport's own scope outlives disconnect/reconnect cycles;
        // cancel it once the transport is retired.
        scope.cancel()
    }

    override suspend fun capturePhoto(config: PhotoConfig): ZennelorResult<Photo, CaptureError> {
        // Vendor-keyed no-photo gate, evaluated before the wire capture op.
        vendorPhotoRefusal(currentVendorId())?.let { return ZennelorResult.Err(it) }

        return when (
            val r = core.capturePhoto(
                resolution = config.resolution,
                format = config.format,
                dedicatedCapture = config.dedicatedCapture,
            )
        ) {
            is CapturePhotoResult.Ok -> ZennelorResult.Ok(r.photo)
            is CapturePhotoResult.Err -> ZennelorResult.Err(r.error)
        }
    }

    override suspend fun captureVideo(config: VideoConfig): ZennelorResult<VideoClip, CaptureError> {
        // Vendor-keyed no-video gate, evaluated before the wire capture op.
        videoStreamUnavailable()?.let { return ZennelorResult.Err(it) }

        // The core call runs on a child of the transport's own scope so it
        // survives caller cancellation. On cancellation the recording is
        // aborted and the result drained under NonCancellable with a bound;
        // if nothing settles in time the cancellation is rethrown.
        val deferred = scope.async {
            core.captureVideo(
                config.maxDurationSeconds,
                config.includeAudio,
                config.format,
            )
        }
        val r: CaptureVideoResult = try {
            // The core call runs on the transport scope, so cancelling the caller only ends this
            // await and not the recording itself.
            deferred.await()
        } catch (e: CancellationException) {
            // The caller is already cancelled here. Without NonCancellable, the timeout wait and
            // the await would throw at once and the clip would be lost. If nothing settles within
            // 11 s, the null result rethrows the original cancellation.
            withContext(NonCancellable) {
                // The abort runs on the transport scope and is not awaited. It ends the recording
                // while the await below drains whatever result the core settles on.
                scope.launch { core.abortCaptureVideo() }
                withTimeoutOrNull(11_000L) { deferred.await() }
            } ?: throw e
        }
        return when (r) {
            is CaptureVideoResult.Ok -> ZennelorResult.Ok(r.clip)
            is CaptureVideoResult.Err -> ZennelorResult.Err(r.error)
        }
    }

    override suspend fun stopVideo() {
        core.abortCaptureVideo()
    }

    override suspend fun recordAudio(config: AudioRecordConfig): ZennelorResult<AudioRecording, AudioError> {
        return when (val r = core.recordAudio(config.maxDurationSeconds, config.silenceTimeoutSeconds, config.quality)) {
            is RecordAudioResult.Ok -> ZennelorResult.Ok(r.recording)
            is RecordAudioResult.Err -> ZennelorResult.Err(r.error)
        }
    }

    override suspend fun speak(text: String, config: SpeakConfig): ZennelorResult<Unit, AudioError> {
        return when (val r = core.speak(
            text = text,
            voice = config.voice,
            rate = config.rate,
            pitch = config.pitch,
            volume = config.volume,
            waitForCompletion = config.waitForCompletion,
        )) {
            is SpeakResult.Ok -> ZennelorResult.Ok(Unit)
            is SpeakResult.Err -> ZennelorResult.Err(r.error)
        }
    }

    override suspend fun cancelSpeak() {
        core.cancelSpeak()
    }

    override suspend fun earcon(sound: EarconSound, volume: Float) {
        core.earcon(sound, volume)
    }

    override fun sendOutgoingAudioChunk(
        sampleRate: Int,
        pcmBytes: ByteArray,
    ) {
        core.sendOutgoingAudioChunk(sampleRate, pcmBytes)
    }

    /** Cancel an in-flight outgoing render via the wire `tts_audio_flush` frame. */
    override fun cancelOutgoingAudio() {
        // Fire-and-forget: this does not wait for the sim to confirm the flush.
        sendOutbound(
            buildJsonObject { put("type", "tts_audio_flush") },
        )
    }

    override val outgoingAudioFidelity: OutgoingAudioFidelity
        get() = OutgoingAudioFidelity.HiFi

    // Serializes the DisplayNode via displayTreeToJson and sends it to the
    // sim as a `display_show` text frame. No-op unless the sim device has a
    // display.
    override suspend fun showDisplay(
        root: DisplayNode,
        onSelect: (String) -> Unit,
        onBack: (() -> Unit)?,
    ) {
        // On a device without a display, the previously attached handlers are left as they were.
        if (!simDisplayCapable) return
        // Route inbound select/back frames to these handlers.
        displaySelectHandler.set(onSelect)
        // A null onBack makes inbound display_back frames a no-op.
        displayBackHandler.set(onBack)
        // The collector reads the handlers per frame, so setting them before the frame is sent
        // means an immediate select reaches the new closures.
        ensureDisplaySelectCollector()

        // Embed the tree as a structured `tree` object when it parses; fall
        // back to the raw `treeJson` string otherwise.
        val treeJsonText = displayTreeToJson(root)
        // Round-tripping the text lets the tree travel as a nested object. Output that doesn't
        // parse is sent verbatim under treeJson instead.
        val treeElement: JsonElement? = runCatching { json.parseToJsonElement(treeJsonText) }.getOrNull()
        val frame = buildJsonObject {
            put("type", "display_show")
            if (treeElement != null) put("tree", treeElement) else put("treeJson", treeJsonText)
        }
        sendOutbound(frame)
    }

    override suspend fun clearDisplay() {
        // Drop the handlers so a select/back arriving after clear is a no-op.
        displaySelectHandler.set(null)
        displayBackHandler.set(null)
        // The clear frame is sent even when the device lacks a display.
        sendOutbound(buildJsonObject { put("type", "display_clear") })
    }

    override val isDisplayCapable: Boolean get() = simDisplayCapable

    /** Panel geometry of the current device model, or null without a display. */
    override fun displayPanel(): PanelGeometry? =
        if (simDisplayCapable) panelForDevice(currentDeviceModelId()) else null

    private fun ensureDisplaySelectCollector() {
        // Only the first caller wins the flag and launches the collector. Later and concurrent
        // calls return without starting a second one.
        if (!displayCollectorStarted.compareAndSet(false, true)) return
        // Dispatches inbound display frames by their `type`:
        //   - `display_select` → `displaySelectHandler(id)` for a non-empty id.
        //   - `display_back`   → `displayBackHandler()`.
        //   - `display_error`  → a video-error runtime event on the logger.
        // Failures while handling a frame are swallowed so the loop keeps running.
        incomingTextFrames
            .onEach { frame ->
                runCatching {
                    when ((frame["type"] as? JsonPrimitive)?.contentOrNull) {
                        "display_back" -> displayBackHandler.get()?.invoke()
                        "display_select" -> {
                        val actionId = (frame["id"] as? JsonPrimitive)?.contentOrNull
                        // A missing or empty id is ignored and never reaches the handler.
                        if (!actionId.isNullOrEmpty()) displaySelectHandler.get()?.invoke(actionId)
                        }
                        "display_error" -> {
                        val videoUrl = (frame["url"] as? JsonPrimitive)?.contentOrNull
                        val code = (frame["code"] as? JsonPrimitive)?.contentOrNull
                        val lg = eventLogger
                        // Without a logger, display errors are dropped.
                        if (lg != null) lg.emit(DisplayRuntimeEvents.videoError(videoUrl, code))
                        }
                    }
                }
            }
            .launchIn(scope)
    }

    // ─────────── streaming subscriptions, kept android-side  ───────────

    override fun videoFrames(config: VideoFrameConfig): Flow<VideoFrame> = callbackFlow {
        val core = core
        val sink = object : VideoFrameSink {
            override fun onVideoFrame(timestampMs: Long, width: Int, height: Int, data: ByteArray) {
                // The core relays JPEG frames; those pass through as-is.
                // RAW_YUV is produced by transcoding each JPEG into I420.
                if (config.format == VideoFrameFormat.RAW_YUV) {
                    // YUV frames report the cropped, even dimensions, which can be one pixel
                    // smaller than those the core reports.
                    val yuv = jpegToI420(data) ?: return // undecodable frame → skip
                    // The return value is ignored. When the collector falls behind and the flow's
                    // buffer is full, trySend fails and the frame is dropped instead of blocking
                    // the core's callback.
                    trySend(
                        VideoFrame(
                            timestampMs = timestampMs,
                            width = yuv.width,
                            height = yuv.height,
                            data = yuv.bytes,
                            format = VideoFrameFormat.RAW_YUV,
                        ),
                    )
                } else {
                    trySend(
                        VideoFrame(
                            timestampMs = timestampMs,
                            width = width,
                            height = height,
                            data = data,
                        ),
                    )
                }
            }
        }
        val handle = core.startVideoStream(config.frameRate, config.resolution, sink)
        // Keyed by the core's handle, so each concurrent collector gets its own row.
        activeVideoStreams[handle] = ActiveStreamInfo(config.resolution, config.frameRate)
        // This runs when the collector cancels or completes. The stats row is removed before the
        // core stops the stream, so activeStreamInfo stops reporting it first.
        awaitClose {
            activeVideoStreams.remove(handle)
            core.stopVideoStream(handle)
        }
    }

    /** A decoded frame expressed as packed I420 planar bytes. */
    private class I420Frame(val width: Int, val height: Int, val bytes: ByteArray)

    /**
     * Convert a JPEG frame to packed I420 (planar YUV 4:2:0): a full-resolution
     * Y plane, then a quarter-resolution U plane, then V. Uses the platform
     * [BitmapFactory] for decode and the BT.601 RGB→YUV integer transform.
     * Returns null when the bytes do not decode as an image. Dimensions are
     * rounded down to even values, cropping an odd edge by one pixel.
     */
    private fun jpegToI420(jpeg: ByteArray): I420Frame? {
        val bmp = runCatching { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) }
            .getOrNull() ?: return null
        /**
         * Clearing the low bit rounds down to an even size, so 641x481 becomes 640x480. Every 2x2
         * chroma block is then complete and cSize matches the number of U and V writes.
         */
        val w = bmp.width and 1.inv()
        val h = bmp.height and 1.inv()
        /**
         * A 1-pixel-wide or 1-pixel-high image rounds to 0 and is treated as undecodable.
         */
        if (w <= 0 || h <= 0) return null
        val argb = IntArray(w * h)
        /**
         * Stride w reads only the cropped region. The odd last column and row are never copied.
         */
        bmp.getPixels(argb, 0, w, 0, 0, w, h)
        /**
         * The pixels are already copied into argb, so the bitmap's memory can be released before
         * the conversion loop.
         */
        bmp.recycle()

        val ySize = w * h
        val cSize = (w / 2) * (h / 2)
        /**
         * The layout is Y, then U, then V, at 1.5 bytes per pixel. For 640x480 that is 307200 Y
         * bytes, plus 76800 each for U and V, 460800 in all.
         */
        val out = ByteArray(ySize + cSize + cSize)
        var uIdx = ySize
        var vIdx = ySize + cSize
        for (row in 0 until h) {
            for (col in 0 until w) {
                val p = argb[row * w + col]
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                // BT.601 studio-range luma: black (0,0,0) gives (128 shr 8) + 16 = 16, and white
                // (255,255,255) gives (220 * 255 + 128) shr 8 = 219, plus 16, which is 235. The
                // coerce only guards the integer rounding.
                out[row * w + col] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16)
                    .coerceIn(0, 255).toByte()
                if (row % 2 == 0 && col % 2 == 0) {
                    // Chroma comes from the top-left pixel of each 2x2 block rather than an
                    // average of the four. Gray input has U and V of 128, since the coefficients
                    // in each row sum to zero.
                    out[uIdx++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128)
                        .coerceIn(0, 255).toByte()
                    out[vIdx++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128)
                        .coerceIn(0, 255).toByte()
                }
            }
        }
        return I420Frame(w, h, out)
    }

    override fun audioChunks(config: AudioChunkConfig): Flow<AudioChunk> = callbackFlow {
        val core = core
        val sink = object : AudioChunkSink {
            override fun onAudioChunk(timestampMs: Long, sampleRate: Int, data: ByteArray) {
                trySend(AudioChunk(timestampMs = timestampMs, sampleRate = sampleRate, data = data))
            }
        }
        // Audio streams are not recorded in activeVideoStreams.
        val handle = core.startAudioStream(config.chunkMillis, config.sampleRate, sink)
        awaitClose { core.stopAudioStream(handle) }
    }

    override fun transcriptions(config: TranscriptionConfig): Flow<Transcript> = callbackFlow {
        val core = core
        val sink = object : TranscriptSink {
            override fun onTranscript(transcript: Transcript) {
                trySend(transcript)
            }
        }
        val handle = core.startTranscriptionStream(config.language, config.partial, sink)
        awaitClose { core.stopTranscriptionStream(handle) }
    }

    fun sendOutbound(payload: JsonObject) {
        // The payload goes out as compact JSON text over the core's wire.
        core.sendOutbound(payload.toString())
    }

    override val isCameraPaused: Boolean
        get() = core.isCameraPaused()

    /**
     * Report a capture denial to the gateway as a `capture_denied` frame so
     * it can complete the in-flight capture op.
     */
    override fun notifyCaptureDenied(op: String, reason: String, message: String) {
        sendOutbound(
            buildJsonObject {
                put("type", "capture_denied")
                put("op", op)
                put("reason", reason)
                put("message", message)
                // The severity is fixed. The caller controls only op, reason and message.
                put("severity", "warn")
            },
        )
    }

    /**
     * Probe the local MCP service for the `sim_*` install id.
     *
     * Iterates [mcpWhoamiUrls] in order on the IO dispatcher, with a short
     * per-URL deadline so an unreachable URL falls through to the next entry.
     * Returns null when no URL yields an id.
     */
    private suspend fun probeMcpInstallId(): String? = withContext(Dispatchers.IO) {
        // Derive a short-deadline client; the original `http` (no read
        // timeout) stays in use for the WS stream.
        val probeClient = http.newBuilder()
            .connectTimeout(MCP_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(MCP_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(MCP_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
        for (url in mcpWhoamiUrls) {
            // Network errors, timeouts, non-JSON bodies and non-object bodies all land here as
            // failures and fall through to the next URL.
            val attempt = runCatching {
                val req = Request.Builder().url(url).get().build()
                probeClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val body = resp.body?.string() ?: return@use null
                    val parsed = json.parseToJsonElement(body).jsonObject
                    // A missing key yields null, which also moves on to the next URL.
                    parsed["mcpInstallId"]?.jsonPrimitive?.contentOrNull
                }
            }
            val id = attempt.getOrNull()
            if (id != null) {
                // The first id found ends the loop, and later URLs are never tried.
                Log.i("ZennelorTransport", "mcp probe result: $id (via $url)")
                return@withContext id
            }
            // The exception class name is logged, or "no mcpInstallId" when the response gave no
            // id.
            val err = attempt.exceptionOrNull()?.javaClass?.simpleName ?: "no mcpInstallId"
            Log.i("ZennelorTransport", "mcp probe miss @ $url: $err")
        }
        // Reached when every URL missed. An empty list returns here without any request.
        null
    }
}
