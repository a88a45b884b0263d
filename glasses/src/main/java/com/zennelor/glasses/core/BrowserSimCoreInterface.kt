package com.zennelor.glasses.core

/**
 * Core behind the browser simulator. The on* methods feed it open, message, close and failure
 * events from the connection. connect reports failure by returning a ConnectError instead of
 * throwing, so a null result means the connect raised no error. Each start*Stream method returns
 * an id, and that same id must be passed to the matching stop method to end that stream.
 */
interface BrowserSimCoreInterface {

    /** Connect; [mcpInstallId] overrides the install id when non-null. Returns the connect error, if any. */
    suspend fun connect(mcpInstallId: String?): ConnectError?

    /** Close the connection. */
    fun disconnect()

    /** Shut the core down. */
    fun shutdown()

    /** Report that the connection opened. */
    fun onOpen()

    /** Deliver an inbound text message. */
    fun onText(text: String)

    /** Deliver an inbound binary message. */
    fun onBinary(bytes: ByteArray)

    /** Report that the connection closed. */
    fun onClosed(code: Int, reason: String)

    /** Report a connection failure. */
    fun onFailure(code: String, message: String)

    /** Send one outgoing JSON payload. */
    fun sendOutbound(payloadJson: String)

    /** Send one outgoing PCM audio chunk at [sampleRate]. */
    fun sendOutgoingAudioChunk(sampleRate: Int, pcmBytes: ByteArray)

    /** Capture a photo. */
    suspend fun capturePhoto(resolution: Resolution, format: PhotoFormat, dedicatedCapture: Boolean): CapturePhotoResult

    /** Abort the video capture in progress. */
    suspend fun abortCaptureVideo()

    /** The current camera stream state. */
    fun cameraStreamState(): CameraStreamState

    /** Whether the camera stream is currently paused. */
    fun isCameraPaused(): Boolean

    /** Capture a video clip. */
    suspend fun captureVideo(maxDurationSeconds: Int?, includeAudio: Boolean, format: VideoFormat): CaptureVideoResult

    /** Record an audio clip. */
    suspend fun recordAudio(maxDurationSeconds: Int?, silenceTimeoutSeconds: Double?, quality: AudioQuality): RecordAudioResult

    /** Speak [text]. */
    suspend fun speak(text: String, voice: String?, rate: Double, pitch: Double, volume: Double, waitForCompletion: Boolean): SpeakResult

    /** Cancel the current speech. */
    fun cancelSpeak()

    /** Play a short device earcon. */
    fun earcon(sound: EarconSound, volume: Float)

    /** Start an audio stream delivering chunks to [sink]; returns the stream id. */
    fun startAudioStream(chunkMillis: Int, sampleRate: Int, sink: AudioChunkSink): String

    /** Stop an existing audio stream. */
    fun stopAudioStream(streamId: String)

    /** Start a transcription stream delivering to [sink]; returns the stream id. */
    fun startTranscriptionStream(language: String, partial: Boolean, sink: TranscriptSink): String

    /** Stop a transcription stream. */
    fun stopTranscriptionStream(streamId: String)

    /** Current browser sim device vendor, or null. */
    fun deviceVendor(): String?

    /** Current browser sim device model id, or null. */
    fun deviceModelId(): String?

    /** Current session URL, or null. */
    fun currentSessionUrl(): String?

    /** Update the current session URL. */
    fun setSessionUrl(url: String?)

    /** Start a video stream delivering frames to [sink]; returns the stream id. */
    fun startVideoStream(frameRate: Int, resolution: Resolution, sink: VideoFrameSink): String

    /** Stop a video stream. */
    fun stopVideoStream(streamId: String)

    /**
     * Empty companion so extension functions can be declared on the interface type itself.
     */
    companion object
}
