// Stand-in for the HTC VIVE Glass SDK (not served): the enums and value types the SDK's callers
// use, written from those callers. Not HTC's code.
package com.htc.viveglass.sdk

/** A glasses-side permission, granted by the wearer (separate from the phone's permissions). */
enum class Permission { CAMERA, MICROPHONE }

/** The wearer's answer to a glasses-side permission. */
enum class PermissionResult { GRANT, DENY }

/** The link to the glasses, as reported to [com.htc.viveglass.sdk.client.ViveGlassClientCallback]. */
enum class ConnectionState {
    CONNECTED,
    DISCONNECTED,
    ERROR_UNREGISTER_APP,
    ERROR_UNSUPPORTED_ROM_VERSION,
    ERROR,
    CONNECTING,
}

/** Outcome of one still capture. */
enum class CaptureEvent { SUCCESS, ERROR_RESOURCE_CONFLICT, ERROR }

/** The encoded image of a successful capture. */
class ImagePayload(val byteArray: ByteArray?)

/** Outcome of one transcription result. */
enum class TranscribedEvent { SUCCESS, ERROR }

/** Outcome of one text-to-speech request. */
enum class SynthesisEvent { SUCCESS, ERROR_UNSUPPORTED_LOCALE, ERROR_RESOURCE_CONFLICT, ERROR }

/** A press on the glasses' touch pad. */
data class KeyEvent(val keyCode: Int, val isLongPress: Boolean) {
    companion object {
        const val KEYCODE_TOUCHPAD = 1
    }
}

/** State and alert events of a running video or audio stream. */
enum class StreamingEvent { STOPPED, ERROR, ERROR_RESOURCE_CONFLICT, GLASS_OVERHEATING, BATTERY_LOW }

/** Still image quality; DEFAULT is the full 1512x2016 portrait frame. */
enum class ImageQuality(val width: Int, val height: Int) { DEFAULT(1512, 2016) }

/**
 * H.264 stream settings. [lowLatency] is accepted and does not change the stand-in's stream.
 */
class VideoStreamingFormat(
    val bitrate: Int,
    val quality: VideoQuality,
    val frameRate: FrameRate,
    val lowLatency: Boolean,
) {
    /** Frame size of the stream; DEFAULT is the full 1512x2016 portrait frame. */
    enum class VideoQuality(val width: Int, val height: Int) { DEFAULT(1512, 2016) }

    enum class FrameRate(val fps: Int) { FPS_5(5), FPS_8(8), FPS_15(15), FPS_24(24), FPS_30(30) }
}

/** Which of the glasses' microphones feeds an audio stream. */
enum class Microphone { MIC_DIRECTION_SURROUNDING, MIC_DIRECTION_TOWARD_USER }

enum class AudioChannel(val count: Int) { MONO(1), STEREO(2) }

/** AAC-LC stream settings. */
class AudioStreamingFormat(
    val microphone: Microphone,
    val bitrate: Int,
    val sampleRate: Int,
    val channel: AudioChannel,
)
