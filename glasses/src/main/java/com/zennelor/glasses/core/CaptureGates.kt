package com.zennelor.glasses.core

/*
 * The toggle gates of the camera and audio clients, the battery-save clamp, and the codes and
 * messages of capture errors. Toggle values arrive as raw JSON text (`JsonElement.toString()`):
 * `true`, `"true"` (a string), `null`, or null when the toggle is absent.
 */

/** Toggle id that blocks every capture while explicitly true. */
private const val PRIVACY_MODE = "privacy_mode"
private const val CAMERA_STREAMING_ENABLED = "camera_streaming_enabled"
private const val AUDIO_CAPTURE_ENABLED = "audio_capture_enabled"

/** The raw JSON text with surrounding quotes and blanks removed, lower-cased; null stays null. */
private fun toggleText(rawJson: String?): String? =
    rawJson?.trim()?.removeSurrounding("\"")?.trim()?.lowercase()

/**
 * A boolean toggle that is on unless it says false: absent, JSON null and anything but
 * `false` / `"false"` read as true.
 */
fun toggleBoolDefaultTrue(rawJson: String?): Boolean = toggleText(rawJson) != "false"

/** A boolean toggle that is on only when it says true: `true` or `"true"`. */
fun toggleExplicitlyTrue(rawJson: String?): Boolean = toggleText(rawJson) == "true"

/**
 * `listening_mode` (an enum such as `"wake_word"`, or a boolean): listening is on unless the
 * mode is `"off"` or false. Absent reads as on.
 */
fun listeningOnDefaultTrue(rawJson: String?): Boolean =
    when (toggleText(rawJson)) {
        "off", "false" -> false
        else -> true
    }

/**
 * The toggle that closes the camera, or null when it is open: `privacy_mode` when explicitly
 * true, then `camera_streaming_enabled` when false.
 */
fun resolveCameraGate(privacyMode: String?, cameraStreamingEnabled: String?): String? =
    when {
        toggleExplicitlyTrue(privacyMode) -> PRIVACY_MODE
        !toggleBoolDefaultTrue(cameraStreamingEnabled) -> CAMERA_STREAMING_ENABLED
        else -> null
    }

/**
 * The toggle that closes audio capture, or null when it is open: `privacy_mode` when explicitly
 * true, then `audio_capture_enabled` when false.
 */
fun resolveAudioGate(privacyMode: String?, audioCaptureEnabled: String?): String? =
    when {
        toggleExplicitlyTrue(privacyMode) -> PRIVACY_MODE
        !toggleBoolDefaultTrue(audioCaptureEnabled) -> AUDIO_CAPTURE_ENABLED
        else -> null
    }

/** Highest frame rate a stream keeps while `battery_save_mode` is on. */
internal const val BATTERY_SAVE_MAX_FRAME_RATE: Int = 15

/**
 * With `battery_save_mode` explicitly true, a stream is held to [Resolution.LOW] and at most
 * [BATTERY_SAVE_MAX_FRAME_RATE] fps; [BatterySaveClamp.clamped] says whether either changed.
 * Otherwise the request comes back unchanged.
 */
fun clampForBatterySave(resolution: Resolution, frameRate: Int, batterySaveRaw: String?): BatterySaveClamp {
    if (!toggleExplicitlyTrue(batterySaveRaw)) return BatterySaveClamp(resolution, frameRate, false)
    val res = minOf(resolution, Resolution.LOW)
    val fps = frameRate.coerceAtMost(BATTERY_SAVE_MAX_FRAME_RATE)
    return BatterySaveClamp(res, fps, res != resolution || fps != frameRate)
}

/** Stable snake_case code of a capture error; a platform error keeps its own code. */
fun CaptureError.captureErrorCode(): String =
    when (val error = this) {
        CaptureError.NotConnected -> "not_connected"
        CaptureError.PermissionDenied -> "permission_denied"
        CaptureError.ThermalCritical -> "thermal_critical"
        CaptureError.HingesClosed -> "hinges_closed"
        CaptureError.CoexistenceBlocked -> "coexistence_blocked"
        CaptureError.StreamPaused -> "stream_paused"
        is CaptureError.DisabledByUser -> "disabled_by_user"
        is CaptureError.PlatformError -> error.code
    }

/** A sentence for a developer or a log saying why the capture failed and what to do. */
@JvmName("captureErrorMessageOf")
fun captureErrorMessage(error: CaptureError): String =
    when (error) {
        CaptureError.NotConnected -> "the glasses are not connected; connect before capturing"
        CaptureError.PermissionDenied -> "camera permission was denied on the glasses or the phone"
        CaptureError.ThermalCritical -> "the glasses are too hot to use the camera; let them cool down"
        CaptureError.HingesClosed -> "the glasses are folded; open the hinges to use the camera"
        CaptureError.CoexistenceBlocked -> "another capture holds the camera; stop it first"
        CaptureError.StreamPaused ->
            "the camera stream is paused on the glasses; it resumes when the wearer resumes it"
        is CaptureError.DisabledByUser -> "the camera is turned off by the '${error.toggle}' toggle"
        is CaptureError.PlatformError -> error.message
    }

/** Extension form of [captureErrorMessage]. */
fun CaptureError.captureErrorMessage(): String = captureErrorMessage(this)

/** Vendor id of the phone-audio transport, which has no camera. */
private const val SYSTEM_AUDIO_VENDOR = "system_audio"

/**
 * Why a photo cannot be taken on glasses of [vendor], or null when it can: only the phone-audio
 * path has no camera.
 */
fun vendorPhotoRefusal(vendor: String): CaptureError? =
    when (vendor) {
        SYSTEM_AUDIO_VENDOR -> CaptureError.PlatformError(
            "system_audio_no_camera",
            "photos are not available over phone audio: no glasses camera is connected",
        )
        else -> null
    }

/**
 * Why video (clips and live frames) is not available on glasses of [vendor], or null when it is:
 * Brilliant devices have no video path, and phone audio has no camera.
 */
fun vendorVideoStreamRefusal(vendor: String): CaptureError? =
    when (vendor) {
        GlassesVendor.BRILLIANT.wireId -> CaptureError.PlatformError(
            "brilliant_no_video",
            "Brilliant glasses have no video primitive or codec; capture stills instead",
        )
        SYSTEM_AUDIO_VENDOR -> CaptureError.PlatformError(
            "system_audio_no_camera",
            "video is not available over phone audio: no glasses camera is connected",
        )
        else -> null
    }
