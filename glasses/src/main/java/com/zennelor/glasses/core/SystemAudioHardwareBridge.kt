package com.zennelor.glasses.core

import android.content.Context

/**
 * [HardwareBridge] backed by the phone's own audio stack. Audio calls are delegated to
 * [SystemAudioBridge]. Camera, display and vendor device sessions do not exist on this
 * transport, so those requests are answered with errors.
 */
class SystemAudioHardwareBridge(
    applicationContext: Context,
    eventLogger: EventLogger?,
) : HardwareBridge {

    val audio: SystemAudioBridge = SystemAudioBridge(applicationContext, eventLogger)

    /**
     * Null until attachCore; every result before then is silently dropped, so those requests never
     * get a reply.
     */
    private var core: RealMetaCore? = null

    fun attachCore(core: RealMetaCore) {
        this.core = core
        // The audio bridge reports its own results, so it needs the same core.
        audio.attachCore(core)
    }

    fun teardown() {
        audio.teardown()
    }

    override fun initSdk(requestId: String) {
        // No vendor SDK to initialise: report success and the always-reachable audio device.
        core?.onSdkInitResult(requestId, null)
        core?.onDeviceReachabilityChanged(SYSTEM_AUDIO_DEVICE)
    }

    override fun startRegistration(requestId: String) {
        // Nothing to pair on this transport, so registration always reports already done.
        core?.onRegistrationResult(requestId, RegistrationOutcome.AlreadyRegistered)
    }

    override fun createDeviceSession(requestId: String, deviceId: String?) {
        core?.onDeviceSessionCreated(
            requestId, null, DeviceSessionError.PlatformError(
                "system_audio_no_device_session",
                "The system-audio transport has no vendor device session — audio reaches the " +
                "glasses through the OS's Bluetooth routing. Camera and display require a vendor " +
                "transport."
            )
        )
    }

    override fun startDeviceSession(requestId: String) {
        core?.onDeviceSessionStarted(
            requestId, DeviceSessionError.PlatformError(
                "system_audio_no_device_session",
                "no vendor device session on the system-audio transport"
            )
        )
    }

    /**
     * Sessions always fail to start here, so there is nothing to stop.
     */
    override fun stopDeviceSession() {
    }

    override fun openStream(requestId: String, config: OpenStreamConfig) {
        core?.onStreamOpened(
            requestId,
            BridgeError("system_audio_no_camera", "no camera stream on the system-audio transport")
        )
    }

    /**
     * openStream always fails, so no stream exists to close.
     */
    override fun closeStream() {
    }

    override fun capturePhoto(requestId: String, format: PhotoFormat, frameGrab: Boolean) {
        // Format and frameGrab are ignored; the request still gets a failure reply.
        core?.onPhotoCaptured(requestId, null, CAMERA_ABSENT)
    }

    override fun captureVideo(requestId: String, config: VideoCaptureConfig) {
        core?.onVideoCaptured(requestId, null, CAMERA_ABSENT)
    }

    override fun abortVideoCapture(requestId: String) {
        // No capture can be running, but the aborted request is still answered with an error so it
        // completes.
        core?.onVideoCaptured(requestId, null, CAMERA_ABSENT)
    }

    override fun recordAudio(requestId: String, config: AudioRecordConfigWire) {
        audio.recordAudio(requestId, config)
    }

    override fun startSttSession(requestId: String, config: SttConfigWire) {
        audio.startSttSession(requestId, config)
    }

    override fun stopSttSession() {
        audio.stopSttSession()
    }

    override fun speak(requestId: String, text: String, config: SpeakConfigWire) {
        audio.speak(requestId, text, config)
    }

    override fun cancelSpeak() {
        audio.cancelSpeak()
    }

    override fun earcon(sound: EarconSound, volume: Float) {
        audio.earcon(sound, volume)
    }

    override fun startHardwareObservers() {
        // Only the audio route is watched; this transport has no other hardware to observe.
        audio.startRouteObserver()
    }

    override fun stopHardwareObservers() {
        audio.stopRouteObserver()
    }

    override fun hasMicPermission(): Boolean = audio.hasMicPermission()

    private companion object {
        val CAMERA_ABSENT: BridgeError =
            BridgeError("system_audio_no_camera", "no camera on the system-audio transport")

        val SYSTEM_AUDIO_DEVICE: DeviceInfo =
            DeviceInfo("system_audio", "Bluetooth audio", "", DeviceType.UNKNOWN, "system_audio", null)
    }
}
