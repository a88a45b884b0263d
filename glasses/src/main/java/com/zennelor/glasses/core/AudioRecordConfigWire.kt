package com.zennelor.glasses.core

/**
 * Wire form of an audio recording configuration.
 */
data class AudioRecordConfigWire(
    var maxDurationSeconds: Int?,
    var silenceTimeoutSeconds: Double?,
    var quality: AudioQuality,
) {
    /**
     * Empty companion allows extension functions on AudioRecordConfigWire.Companion to be
     * declared.
     */
    companion object
}
