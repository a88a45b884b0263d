package com.zennelor.glasses.core

/**
 * Bridge to the wearable and device layers.
 */
interface HardwareBridge {
    /** Initialize the SDK. */
    fun initSdk(requestId: String)

    /** Start pairing with a wearable. */
    fun startRegistration(requestId: String)

    /**
     * Build a device session. [deviceId] is optional; non-null prefers a
     * specific device.
     */
    fun createDeviceSession(requestId: String, deviceId: String?)

    /** Start the device session. */
    fun startDeviceSession(requestId: String)

    /** Stop the device session. */
    fun stopDeviceSession()

    /**
     * These calls return nothing, so any outcome tied to requestId has to be reported outside the
     * call itself.
     */
    fun openStream(requestId: String, config: OpenStreamConfig)
    /**
     * Like stopDeviceSession, this takes no requestId.
     */
    fun closeStream()

    /** Capture a still photo from the wearable camera. */
    fun capturePhoto(requestId: String, format: PhotoFormat, frameGrab: Boolean)

    /** Capture a video clip from the wearable camera. */
    fun captureVideo(requestId: String, config: VideoCaptureConfig)

    /** Abort an in-flight captureVideo. */
    fun abortVideoCapture(requestId: String)

    /** Record an audio clip. */
    fun recordAudio(requestId: String, config: AudioRecordConfigWire)

    /** Open the mic and start speech-to-text. */
    fun startSttSession(requestId: String, config: SttConfigWire)

    /** Close the speech-to-text session. */
    fun stopSttSession()

    /** Synthesize [text] via TTS. */
    fun speak(requestId: String, text: String, config: SpeakConfigWire)

    /** Cancel TTS. */
    fun cancelSpeak()

    /** Play an earcon [sound] at [volume]. */
    fun earcon(sound: EarconSound, volume: Float)

    /** Start observing hardware state. */
    fun startHardwareObservers()

    /**
     * Counterpart of startHardwareObservers.
     */
    fun stopHardwareObservers()

    /** Whether the app holds the microphone permission. */
    fun hasMicPermission(): Boolean

    /**
     * The empty companion lets extension members be called on the type name.
     */
    companion object
}
