// Stand-in for the HTC VIVE Glass SDK (not served): the client interface and its callbacks, the
// members its callers use. Not HTC's code.
package com.htc.viveglass.sdk.client

import android.app.Activity
import android.media.MediaCodec
import com.htc.viveglass.sdk.AudioStreamingFormat
import com.htc.viveglass.sdk.CaptureEvent
import com.htc.viveglass.sdk.ConnectionState
import com.htc.viveglass.sdk.ImagePayload
import com.htc.viveglass.sdk.ImageQuality
import com.htc.viveglass.sdk.KeyEvent
import com.htc.viveglass.sdk.Permission
import com.htc.viveglass.sdk.PermissionResult
import com.htc.viveglass.sdk.StreamingEvent
import com.htc.viveglass.sdk.SynthesisEvent
import com.htc.viveglass.sdk.TranscribedEvent
import com.htc.viveglass.sdk.VideoStreamingFormat
import java.nio.ByteBuffer
import java.util.Locale

/** One pair of glasses. Results of connect, capture, speech and permission requests arrive on the callback given to [connect]. */
interface ViveGlassClient {
    fun connect(callback: ViveGlassClientCallback)
    fun disconnect()
    fun captureImage(quality: ImageQuality)

    /** H.264 video plus AAC audio from one stream; each callback first gets a BUFFER_FLAG_CODEC_CONFIG buffer. */
    fun startVideoStreaming(
        video: VideoStreamingFormat,
        audio: AudioStreamingFormat,
        videoCallback: StreamingBufferCallback,
        audioCallback: StreamingBufferCallback,
        eventCallback: StreamingEventCallback,
    )

    fun startVideoStreaming(video: VideoStreamingFormat, videoCallback: StreamingBufferCallback, eventCallback: StreamingEventCallback)
    fun stopVideoStreaming()

    /** AAC audio as ADTS frames. */
    fun startAudioStreaming(audio: AudioStreamingFormat, audioCallback: StreamingBufferCallback, eventCallback: StreamingEventCallback)
    fun stopAudioStreaming()

    /** Transcribes the wearer's speech; [continuous] keeps listening after the first result. */
    fun startTranscription(continuous: Boolean)
    fun stopTranscription()
    fun speakText(text: String, locale: Locale)
    fun getUserPreferredLocale(): Locale?
    fun checkPermission(permission: Permission): PermissionResult?
    fun requestPermission(activity: Activity, permission: Permission)
}

interface ViveGlassClientCallback {
    fun onConnectionStateChanged(state: ConnectionState?)
    fun onImageCaptured(event: CaptureEvent?, image: ImagePayload?)
    fun onSpeechTranscribed(event: TranscribedEvent?, text: String?)
    fun onTextSpoken(event: SynthesisEvent?)
    fun onKeyEvent(event: KeyEvent?)
    fun onPermissionResult(permission: Permission?, result: PermissionResult?)
}

/** One encoded buffer of a stream; [info] gives its offset, size, flags and presentation time. */
fun interface StreamingBufferCallback {
    fun onBuffer(buffer: ByteBuffer?, info: MediaCodec.BufferInfo?)
}

fun interface StreamingEventCallback {
    fun onEvent(event: StreamingEvent?)
}
