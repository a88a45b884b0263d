// Stand-in for the HTC VIVE Glass SDK (not served): one pair of connected glasses, shared by the
// real-kit and simulator clients. Own code written from the SDK's callers, not HTC's.
package com.htc.viveglass.sdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.client.StreamingEventCallback
import com.htc.viveglass.sdk.client.ViveGlassClient
import com.htc.viveglass.sdk.client.ViveGlassClientCallback
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Glasses that answer every call from what was asked: stills are JPEG bytes of a picture drawn
 * from the shot counter, streams are paced H.264 and AAC buffers ([MediaStream]), speech takes a
 * time computed from the text, transcripts are what the wearer says ([wearerSays]) and
 * glasses-side permissions are what the wearer answers to [requestPermission]. Results reach the
 * callback given to [connect] one at a time on the glasses' own thread.
 */
abstract class GlassesStandIn(context: Context) : ViveGlassClient {
    protected val appContext: Context = context.applicationContext ?: context

    /** Thrown by [connect] before the glasses are reached, or null when the service is there. */
    protected abstract fun serviceError(): ViveGlassError?

    private val thread = Executors.newSingleThreadScheduledExecutor { Thread(it, "viveglass").apply { isDaemon = true } }
    @Volatile private var callback: ViveGlassClientCallback? = null
    @Volatile private var connected = false
    @Volatile var isWorn = true
        private set
    private val grants = ConcurrentHashMap<Permission, PermissionResult>()
    private val lock = Any()
    private var video: MediaStream? = null
    private var audio: MediaStream? = null
    /** Null while not transcribing, else whether to keep listening after a result. */
    private var transcription: Boolean? = null
    private var speaking = false
    private var shots = 0

    override fun connect(callback: ViveGlassClientCallback) {
        serviceError()?.let { throw it }
        this.callback = callback
        post { it.onConnectionStateChanged(ConnectionState.CONNECTING) }
        // The glasses refuse the link while they are not worn.
        post {
            connected = isWorn
            it.onConnectionStateChanged(if (isWorn) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED)
        }
    }

    override fun disconnect() {
        if (!connected) return
        dropLink()
    }

    override fun captureImage(quality: ImageQuality) {
        requireReady(Permission.CAMERA)
        val busy = synchronized(lock) { video != null }
        post {
            when {
                busy -> it.onImageCaptured(CaptureEvent.ERROR_RESOURCE_CONFLICT, null)
                !isWorn -> it.onImageCaptured(CaptureEvent.ERROR, null)
                else -> it.onImageCaptured(CaptureEvent.SUCCESS, ImagePayload(stillJpeg(quality, shots++)))
            }
        }
    }

    override fun startVideoStreaming(
        video: VideoStreamingFormat,
        audio: AudioStreamingFormat,
        videoCallback: StreamingBufferCallback,
        audioCallback: StreamingBufferCallback,
        eventCallback: StreamingEventCallback,
    ) {
        requireReady(Permission.CAMERA)
        requireReady(Permission.MICROPHONE)
        startStream(MediaStream(video, videoCallback, audio, audioCallback, adts = false, eventCallback))
    }

    override fun startVideoStreaming(video: VideoStreamingFormat, videoCallback: StreamingBufferCallback, eventCallback: StreamingEventCallback) {
        requireReady(Permission.CAMERA)
        startStream(MediaStream(video, videoCallback, null, null, adts = false, eventCallback))
    }

    override fun startAudioStreaming(audio: AudioStreamingFormat, audioCallback: StreamingBufferCallback, eventCallback: StreamingEventCallback) {
        requireReady(Permission.MICROPHONE)
        startStream(MediaStream(null, null, audio, audioCallback, adts = true, eventCallback))
    }

    /** Stops the video stream, with its audio when it has any. */
    override fun stopVideoStreaming() {
        val s = synchronized(lock) { video?.also { if (audio === it) audio = null; video = null } }
        s?.stop()
    }

    /** Stops an audio-only stream; the audio of a video stream stops with the video. */
    override fun stopAudioStreaming() {
        val s = synchronized(lock) { audio?.takeIf { it !== video }?.also { audio = null } }
        s?.stop()
    }

    override fun startTranscription(continuous: Boolean) {
        requireReady(Permission.MICROPHONE)
        synchronized(lock) { transcription = continuous }
    }

    override fun stopTranscription() {
        synchronized(lock) { transcription = null }
    }

    /** Speaks for a time computed from the text; one utterance at a time, in the voices of [VOICES]. */
    override fun speakText(text: String, locale: Locale) {
        requireReady(null)
        val event = synchronized(lock) {
            when {
                speaking -> SynthesisEvent.ERROR_RESOURCE_CONFLICT
                locale.language !in VOICES -> SynthesisEvent.ERROR_UNSUPPORTED_LOCALE
                text.isBlank() -> SynthesisEvent.ERROR
                else -> null.also { speaking = true }
            }
        }
        if (event != null) {
            post { it.onTextSpoken(event) }
            return
        }
        post(SPEECH_BASE_MS + SPEECH_MS_PER_CHAR * text.length) {
            synchronized(lock) { speaking = false }
            it.onTextSpoken(SynthesisEvent.SUCCESS)
        }
    }

    /** The language the wearer picked; the stand-in follows the phone's. */
    override fun getUserPreferredLocale(): Locale? = Locale.getDefault()

    override fun checkPermission(permission: Permission): PermissionResult? = grants[permission] ?: PermissionResult.DENY

    /** The wearer answers the prompt on the glasses: granted unless they are off or the asking activity is going away. */
    override fun requestPermission(activity: Activity, permission: Permission) {
        val result = if (isWorn && !activity.isFinishing) PermissionResult.GRANT else PermissionResult.DENY
        grants[permission] = result
        post { it.onPermissionResult(permission, result) }
    }

    // ---- what the wearer does (the simulator's panel calls these) ----

    /** The wearer speaks: a running transcription reports the text. */
    fun wearerSays(text: String) {
        val listening = synchronized(lock) {
            transcription?.also { continuous -> if (!continuous) transcription = null }
        }
        if (listening != null && connected && isWorn) post { it.onSpeechTranscribed(TranscribedEvent.SUCCESS, text) }
    }

    /** The wearer touches the touch pad. */
    fun pressKey(longPress: Boolean = false) {
        if (connected) post { it.onKeyEvent(KeyEvent(KeyEvent.KEYCODE_TOUCHPAD, longPress)) }
    }

    /** Taking the glasses off drops the link; putting them back on does not reconnect by itself. */
    fun setWorn(worn: Boolean) {
        isWorn = worn
        if (!worn && connected) dropLink()
    }

    /** A hardware alert ([StreamingEvent.GLASS_OVERHEATING], [StreamingEvent.BATTERY_LOW]), reported on every running stream. */
    fun raiseAlert(event: StreamingEvent) {
        synchronized(lock) { setOfNotNull(video, audio) }.forEach { it.eventCallback.onEvent(event) }
    }

    // ---- internals ----

    private fun dropLink() {
        stopVideoStreaming()
        stopAudioStreaming()
        stopTranscription()
        connected = false
        post { it.onConnectionStateChanged(ConnectionState.DISCONNECTED) }
    }

    private fun requireReady(permission: Permission?) {
        if (!connected) throw ViveGlassError.UnConnectedToServiceException()
        if (permission != null && grants[permission] != PermissionResult.GRANT) {
            throw ViveGlassError.GlassesPermissionDeniedException(permission)
        }
    }

    /** A second stream on a busy camera or microphone is refused through its event callback. */
    private fun startStream(stream: MediaStream) {
        val started = synchronized(lock) {
            val clash = (stream.video != null && video != null) || (stream.audio != null && audio != null)
            if (!clash) {
                if (stream.video != null) video = stream
                if (stream.audio != null) audio = stream
            }
            !clash
        }
        if (started) stream.start() else thread.execute { stream.eventCallback.onEvent(StreamingEvent.ERROR_RESOURCE_CONFLICT) }
    }

    private fun post(delayMs: Long = 0, block: (ViveGlassClientCallback) -> Unit) {
        val cb = callback ?: return
        thread.schedule({ block(cb) }, delayMs, TimeUnit.MILLISECONDS)
    }

    /** A portrait picture whose colours are computed from the shot number, compressed to JPEG. */
    private fun stillJpeg(quality: ImageQuality, shot: Int): ByteArray {
        val w = quality.width
        val h = quality.height
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val row = IntArray(w)
        for (y in 0 until h) {
            for (x in 0 until w) row[x] = Color.rgb((shot * 47) and 0xFF, y * 255 / h, x * 255 / w)
            bitmap.setPixels(row, 0, w, 0, y, w, 1)
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        bitmap.recycle()
        return out.toByteArray()
    }

    private companion object {
        const val JPEG_QUALITY = 90
        const val SPEECH_BASE_MS = 300L
        const val SPEECH_MS_PER_CHAR = 60L
        val VOICES = setOf("en", "zh", "ja", "fr", "de", "es", "it")
    }
}
