/*
 * Declares the contract of a glasses core. Suspending methods connect, capture photos and video,
 * speak, record audio and run transcription. Plain on* hooks are how inbound events arrive. Hooks
 * that take a requestId report one outcome along with a nullable error. The other hooks report
 * changes to the device, stream, app, audio route, calls and transport. Transcription streams are
 * started and then stopped by the id that the start call returns.
 */
package com.zennelor.glasses.core

interface RealMetaCoreInterface {
    /**
     * Both connect methods report failure as a nullable ConnectError rather than as a
     * RealMetaConnectResult, and connectInternal adds an autoReload flag.
     */
    suspend fun connect(deviceId: String?): ConnectError?
    suspend fun connectInternal(deviceId: String?, autoReload: Boolean): ConnectError?
    suspend fun shutdown()
    suspend fun disconnect()

    /**
     * Capture methods return sealed results, so callers branch on Ok or Err with an exhaustive
     * when.
     */
    suspend fun capturePhoto(
        resolution: Resolution,
        format: PhotoFormat,
        dedicatedCapture: Boolean,
    ): RealMetaCapturePhotoResult

    suspend fun captureVideo(
        maxDurationSeconds: Int?,
        includeAudio: Boolean,
        format: VideoFormat,
        resolution: Resolution,
        frameRate: Int,
    ): RealMetaCaptureVideoResult

    suspend fun abortCaptureVideo()
    suspend fun ensureCaptureSessionSelfHeal(deviceId: String?)
    /**
     * These queries are not suspending, so they can be called outside a coroutine.
     */
    fun cameraStreamState(): CameraStreamState
    fun isCameraPaused(): Boolean

    suspend fun speak(
        text: String,
        voice: String?,
        rate: Double,
        pitch: Double,
        volume: Double,
        waitForCompletion: Boolean,
    ): RealMetaSpeakResult

    fun cancelSpeak()
    fun earcon(sound: EarconSound, volume: Float)

    suspend fun recordAudio(
        maxDurationSeconds: Int?,
        silenceTimeoutSeconds: Double?,
        quality: AudioQuality,
    ): RealMetaRecordAudioResult

    /** Returns the id of the started stream, to pass to [stopTranscriptionStream]. */
    fun startTranscriptionStream(language: String, partial: Boolean, sink: TranscriptSink): String
    fun stopTranscriptionStream(streamId: String)

    // Inbound event hooks.
    fun onRegistrationResult(requestId: String, outcome: RegistrationOutcome)
    fun onDeviceSessionCreated(requestId: String, info: DeviceInfo?, error: DeviceSessionError?)
    fun onDeviceSessionStarted(requestId: String, error: DeviceSessionError?)
    fun onStreamOpened(requestId: String, error: BridgeError?)
    fun onPhotoCaptured(requestId: String, photo: CapturedPhoto?, error: BridgeError?)
    fun onVideoCaptured(requestId: String, video: CapturedVideo?, error: BridgeError?)
    fun onSpeakCompleted(requestId: String, error: BridgeError?)
    fun onAudioRecorded(requestId: String, recording: AudioRecording?, error: BridgeError?)
    fun onSdkInitResult(requestId: String, error: BridgeError?)
    fun onSttStarted(requestId: String, error: BridgeError?)
    /**
     * Transcripts are keyed by a TranscriptSource instead of a requestId.
     */
    fun onTranscript(source: TranscriptSource, transcript: Transcript)

    /**
     * The hooks below carry no requestId, so none of them is tied to a single request.
     */
    fun onStreamStateChanged(state: StreamState)
    fun onDeviceStateChanged(state: DeviceState)
    fun onDeviceReachabilityChanged(device: DeviceInfo?)
    fun onBatteryLow()
    fun onThermalAlert(severity: ThermalSeverity)
    fun onHingesClosed()
    fun onAppLifecycleChanged(toState: AppLifecycleState)
    fun onAudioRouteChanged(newRoute: AudioRoute, reason: AudioRouteChangeReason)
    fun onCallStateChanged(state: CallState, phoneNumber: String?)
    /**
     * Only packageName is required here, and title and body may be null.
     */
    fun onPhoneNotification(packageName: String, title: String?, body: String?)
    fun onTransportError(error: TransportError)

    companion object
}
