package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.CaptureError
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.Photo
import com.zennelor.glasses.core.ActiveStreamInfo
import com.zennelor.glasses.core.CameraClient
import com.zennelor.glasses.core.CameraStreamPausedException
import com.zennelor.glasses.core.CameraStreamState
import com.zennelor.glasses.core.CameraUnavailableException
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.LogLevel
import com.zennelor.glasses.core.PhotoConfig
import com.zennelor.glasses.core.PreferredStreamConfig
import com.zennelor.glasses.core.Resolution
import com.zennelor.glasses.core.RuntimeEvent
import com.zennelor.glasses.core.ToggleClient
import com.zennelor.glasses.core.TransportEvent
import com.zennelor.glasses.core.VideoClip
import com.zennelor.glasses.core.VideoConfig
import com.zennelor.glasses.core.VideoFrame
import com.zennelor.glasses.core.VideoFrameConfig
import com.zennelor.glasses.core.captureErrorCode
import com.zennelor.glasses.core.captureErrorMessage
import com.zennelor.glasses.core.resolveAudioGate
import com.zennelor.glasses.core.toggleBoolDefaultTrue
import com.zennelor.glasses.core.toggleExplicitlyTrue
import com.zennelor.glasses.core.resolveCameraGate as coreResolveCameraGate
import com.zennelor.glasses.core.clampForBatterySave as coreClampForBatterySave

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.onSubscription
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Ensures the returned photo carries a non-null, non-blank URI. An Ok result whose photo has
// no usable uri is turned into a typed error rather than passed through.
fun requireUsableUri(result: ZennelorResult<Photo, CaptureError>): ZennelorResult<Photo, CaptureError> {
    if (result is ZennelorResult.Ok) {
        val uri = result.value.uri
        // Null, empty and whitespace-only URIs are all rejected here.
        if (uri.isNullOrBlank()) {
            return ZennelorResult.Err(
                CaptureError.PlatformError(
                    "no_image_uri",
                    "capture succeeded but returned no image uri",
                )
            )
        }
    }
    // Err results, and Ok results with a usable URI, are returned unchanged.
    return result
}

/**
 * [CameraClient] that takes photos, records video and streams frames through a
 * [GlassesTransport], gated by the toggles in [ToggleClient]:
 *
 *  - `privacy_mode` or `camera_streaming_enabled` closed → [capturePhoto] /
 *    [captureVideo] return `Err(DisabledByUser(<gate>))` and [videoFrames] emits
 *    nothing while the gate is closed.
 *  - audio gate closed → [captureVideo] records without audio instead of refusing.
 *  - `battery_save_mode` → [videoFrames] applies the core battery-save clamp and
 *    logs `camera_stream_clamped`.
 *
 * A [PreferredStreamConfig] supplies the resolution (and frame rate, when set) of
 * [captureVideo] / [videoFrames] requests. A request for a higher resolution than
 * the armed stream logs one `stream_config_conflict` warning per arm.
 */
class DefaultCameraClient(
    private val transport: GlassesTransport,
    /** Gate source: the current toggle values, read by toggle id. */
    private val toggles: ToggleClient,
    /** Optional hook reporting one-shot captures and frame-stream start/stop. */
    private val onStreamLifecycle: StreamLifecycleHook? = null,
    /** Receives the `stream_config_conflict` and `camera_stream_clamped` log events. */
    private val eventLogger: EventLogger? = null,
    initialPreferredStreamConfig: PreferredStreamConfig? = null,
) : CameraClient {

    /**
     * Volatile so a new value is seen by the next capture or videoFrames call on any thread.
     */
    @Volatile
    override var preferredStreamConfig: PreferredStreamConfig? = initialPreferredStreamConfig

    /** Armed stream the conflict warning already fired for (warns once per arm). */
    @Volatile
    private var conflictWarnedForArm: ActiveStreamInfo? = null

    override suspend fun capturePhoto(config: PhotoConfig): ZennelorResult<Photo, CaptureError> =
        reportCapture("photo") {
            // The user gate is checked before the pause, so a closed gate returns DisabledByUser
            // without notifying the transport.
            val gate = resolveCameraGate()
            if (gate != null) {
                ZennelorResult.Err(CaptureError.DisabledByUser(gate))
            } else if (transport.isCameraPaused) {
                streamPausedDenial("capture_photo")
            } else {
                requireUsableUri(transport.capturePhoto(config))
            }
        }

    /**
     * Reports each one-shot capture to [onStreamLifecycle]: success/failure, duration
     * and, on failure, the error code.
     */
    private suspend fun <T> reportCapture(
        mediaType: String,
        block: suspend () -> ZennelorResult<T, CaptureError>,
    ): ZennelorResult<T, CaptureError> {
        // The duration covers the gate and pause checks as well. Denials are reported as failures
        // too. If the block throws, nothing is reported.
        val startMs = System.currentTimeMillis()
        val result = block()
        onStreamLifecycle?.onCapture(
            kind = mediaType,
            outcome = if (result is ZennelorResult.Ok) "success" else "failure",
            durationMs = System.currentTimeMillis() - startMs,
            errorCode = (result as? ZennelorResult.Err)?.error?.captureErrorCode(),
        )
        return result
    }

    override suspend fun captureVideo(config: VideoConfig): ZennelorResult<VideoClip, CaptureError> =
        reportCapture("video") {
            val gate = resolveCameraGate()
            if (gate != null) {
                ZennelorResult.Err(CaptureError.DisabledByUser(gate))
            } else if (transport.isCameraPaused) {
                streamPausedDenial("capture_video")
            } else {
                // The preferred config is applied before the conflict check, so the warning
                // compares the overridden resolution.
                val requested = config.applyPreferredStream()
                warnIfStreamConflict("capture_video", requested.resolution)
                // A closed audio gate records video-only rather than refusing.
                val audioGate = if (requested.includeAudio) resolveVideoAudioGate() else null
                val effective =
                    if (audioGate != null) requested.copy(includeAudio = false) else requested
                transport.captureVideo(effective)
            }
        }

    override fun activeStreamInfo(): ActiveStreamInfo? = transport.activeStreamInfo()

    override fun streamState(): Flow<CameraStreamState> =
        transport.events
            // seed the current state for each new collector
            .onSubscription {
                // The seed is emitted before filterIsInstance so it passes the filter, and
                // distinctUntilChanged drops a later event that repeats the seeded state.
                emit(TransportEvent.CameraStreamStateChanged(transport.cameraStreamState()))
            }
            .filterIsInstance<TransportEvent.CameraStreamStateChanged>()
            .map { it.state }
            .distinctUntilChanged()

    private fun resolveVideoAudioGate(): String? {
        val state = toggles.state.value
        return resolveAudioGate(
            state[PRIVACY_MODE_TOGGLE]?.toString(),
            state[AUDIO_GATE_TOGGLE]?.toString(),
        )
    }

    /** Stream-paused refusal: tells the transport about the denial and returns
     * `Err(StreamPaused)`. */
    private fun <T> streamPausedDenial(op: String): ZennelorResult<T, CaptureError> {
        transport.notifyCaptureDenied(
            op = op,
            reason = "stream_paused",
            message = CaptureError.StreamPaused.captureErrorMessage(),
        )
        return ZennelorResult.Err(CaptureError.StreamPaused)
    }

    /**
     * One WARN when a request asks for a higher resolution than the armed stream,
     * once per arm.
     */
    private suspend fun warnIfStreamConflict(op: String, requested: Resolution) {
        // Returns with no warning when no stream is armed.
        val armed = transport.activeStreamInfo() ?: return
        // Compares by enum ordinal, so a Resolution declared later counts as higher. An equal or
        // lower request never warns.
        if (requested.ordinal <= armed.resolution.ordinal) return // not an upgrade
        // An arm counts as already warned when it is == to the last one that warned. A different
        // arm can warn again.
        if (conflictWarnedForArm == armed) return // this arm already warned
        conflictWarnedForArm = armed
        eventLogger?.emit(
            RuntimeEvent.Log(
                level = LogLevel.WARN,
                message = "stream_config_conflict",
                payload = JsonObject(
                    mapOf(
                        "op" to JsonPrimitive(op),
                        "requested_resolution" to JsonPrimitive(requested.name.lowercase()),
                        "armed_resolution" to JsonPrimitive(armed.resolution.name.lowercase()),
                        "armed_frame_rate" to JsonPrimitive(armed.frameRate),
                        "hint" to JsonPrimitive(
                            "the armed stream's quality is locked until it closes (temple hold or " +
                                "~5 min retirement); set camera.preferredStreamConfig or make your " +
                                "highest-quality call the first camera use",
                        ),
                    ),
                ),
            ),
        )
    }

    override suspend fun stopVideo() {
        transport.stopVideo()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun videoFrames(config: VideoFrameConfig): Flow<VideoFrame> {
        // The preferred config is read once, when videoFrames is called. Changing
        // preferredStreamConfig later does not affect a Flow that already exists.
        val requested = config.applyPreferredStream()
        // Re-evaluate the gate and the battery-save clamp on every toggle change;
        // the inner frame stream restarts only when that snapshot changes.
        val gated = toggles.state
            .map { state ->
                val privacyOff = !state.isPrivacyOn()
                // A missing camera toggle is passed as null to the core default-true reader.
                val cameraEnabled = state[GATE_TOGGLE].asBoolDefaultTrue()
                val effective = clampForBatterySave(requested, state)
                // VideoFramesGate is a data class, so distinctUntilChanged compares by value. A
                // toggle change that leaves both fields equal does not restart the frame stream or
                // log again.
                VideoFramesGate(privacyOff && cameraEnabled, effective)
            }
            .distinctUntilChanged()
            .onEach { gate ->
                // Only when a stream would open and the clamp changed the config.
                if (gate.enabled && gate.effectiveConfig != requested) {
                    eventLogger?.emit(clampEvent(requested, gate.effectiveConfig))
                }
            }
            .flatMapLatest { gate ->
                if (gate.enabled) transport.videoFrames(gate.effectiveConfig) else emptyFlow()
            }
        val hooked = onStreamLifecycle?.let { hook ->
            var startedAt = 0L
            // These props describe the requested config after the preferred override, not the
            // battery-save effective config.
            val props = mapOf(
                "resolution" to requested.resolution.name.lowercase(),
                "frameRate" to requested.frameRate,
                "format" to requested.format.name.lowercase(),
            )
            gated
                .onStart {
                    startedAt = System.currentTimeMillis()
                    hook.onStart("video_frames", props)
                }
                .onCompletion { hook.onStop("video_frames", props, System.currentTimeMillis() - startedAt) }
        } ?: gated
        // Refuse to start when the camera is unavailable or the stream is paused.
        return hooked.onStart {
            // This onStart is the outermost operator, so it runs before the lifecycle hook's
            // onStart. A refusal thrown here therefore reaches the collector without any
            // hook.onStart or hook.onStop call, and the toggle flow is never collected.
            transport.videoStreamUnavailable()?.let { reason ->
                transport.notifyCaptureDenied(
                    op = "video_frames",
                    reason = "camera_unavailable",
                    message = reason.captureErrorMessage(),
                )
                throw CameraUnavailableException(reason)
            }
            // Runs after the unavailable check but before the paused check, so a paused stream can
            // still log the conflict before the refusal.
            warnIfStreamConflict("video_frames", requested.resolution)
            if (transport.isCameraPaused) {
                transport.notifyCaptureDenied(
                    op = "video_frames",
                    reason = "stream_paused",
                    message = CaptureError.StreamPaused.captureErrorMessage(),
                )
                throw CameraStreamPausedException()
            }
        }
    }

    /**
     * Per-toggle-state snapshot for [videoFrames]: whether to stream and at what
     * effective config.
     */
    private data class VideoFramesGate(
        val enabled: Boolean,
        val effectiveConfig: VideoFrameConfig,
    )

    /** `camera_stream_clamped` (reason `battery_save_mode`) log event for a clamped stream. */
    private fun clampEvent(requested: VideoFrameConfig, effective: VideoFrameConfig): RuntimeEvent.Log =
        RuntimeEvent.Log(
            level = LogLevel.INFO,
            message = "camera_stream_clamped",
            payload = JsonObject(
                mapOf(
                    "reason" to JsonPrimitive("battery_save_mode"),
                    "requested_resolution" to JsonPrimitive(requested.resolution.name.lowercase()),
                    "requested_frame_rate" to JsonPrimitive(requested.frameRate),
                    "effective_resolution" to JsonPrimitive(effective.resolution.name.lowercase()),
                    "effective_frame_rate" to JsonPrimitive(effective.frameRate),
                ),
            ),
        )

    private fun resolveCameraGate(): String? {
        val state = toggles.state.value
        return coreResolveCameraGate(
            state[PRIVACY_MODE_TOGGLE]?.toString(),
            state[GATE_TOGGLE]?.toString(),
        )
    }

    /**
     * Takes the resolution from the preferred config, and its frame rate when it
     * sets one; without a preferred config the request is returned unchanged.
     */
    private fun VideoConfig.applyPreferredStream(): VideoConfig {
        // The preferred resolution always replaces the request's. For example, a request at 30 fps
        // with a preferred config that has no frame rate keeps 30 fps at the preferred resolution.
        val p = preferredStreamConfig ?: return this
        return copy(
            resolution = p.resolution,
            frameRate = p.frameRate ?: frameRate,
        )
    }

    private fun VideoFrameConfig.applyPreferredStream(): VideoFrameConfig {
        val p = preferredStreamConfig ?: return this
        return copy(
            resolution = p.resolution,
            frameRate = p.frameRate ?: frameRate,
        )
    }

    private companion object {
        const val GATE_TOGGLE = "camera_streaming_enabled"
        const val AUDIO_GATE_TOGGLE = "audio_capture_enabled"
        const val PRIVACY_MODE_TOGGLE = "privacy_mode"
        const val BATTERY_SAVE_TOGGLE = "battery_save_mode"

        /** A boolean toggle's state from its JSON value, read through the core
         * `toggleBoolDefaultTrue`. */
        private fun JsonElement?.asBoolDefaultTrue(): Boolean = toggleBoolDefaultTrue(this?.toString())

        /** Privacy mode blocks only when the core `toggleExplicitlyTrue` says so. */
        private fun Map<String, JsonElement?>.isPrivacyOn(): Boolean =
            toggleExplicitlyTrue(this[PRIVACY_MODE_TOGGLE]?.toString())

        /** Battery-save clamp through the core `clampForBatterySave`; an unclamped
         * request is returned unchanged. */
        private fun clampForBatterySave(
            config: VideoFrameConfig,
            state: Map<String, JsonElement?>,
        ): VideoFrameConfig {
            val clamp = coreClampForBatterySave(
                config.resolution,
                config.frameRate,
                state[BATTERY_SAVE_TOGGLE]?.toString(),
            )
            // An unclamped request is returned as the same instance, which keeps the != check
            // against requested false.
            return if (!clamp.clamped) {
                config
            } else {
                config.copy(resolution = clamp.resolution, frameRate = clamp.frameRate)
            }
        }
    }
}
