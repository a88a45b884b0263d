package com.zennelor.glasses.core

/**
 * Receives events from the Brilliant core. Each method handles one kind of event, so an
 * implementer must handle every callback it needs.
 */
interface BrilliantObserver {
    /** The link changed lifecycle phase. */
    fun onStateChanged(state: LinkState)

    /** The device delivered a captured photo. `jpeg` is the image bytes. */
    fun onPhoto(jpeg: ByteArray)

    /** The device delivered audio samples. */
    fun onAudio(pcm: ByteArray)

    /** An audio chunk delivered by the device audio stream. */
    fun onAudioChunk(pcm: ByteArray)

    /** The user tapped the glasses. */
    fun onTap()

    /** A click gesture from the glasses. */
    fun onClick(kind: ClickAction)

    /** An IMU telemetry update. */
    fun onImu(data: ByteArray)

    /** The camera focus moved one step. */
    fun onFocusStep(step: FocusStep)

    /** The device wrote a log line. */
    fun onDeviceLog(line: String)

    /** The handshake failed. `reason` describes the failure. */
    fun onHandshakeFailed(reason: String)

    companion object
}
