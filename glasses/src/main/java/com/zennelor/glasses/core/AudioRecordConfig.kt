package com.zennelor.glasses.core

/** Configuration for [AudioClient.recordDiscrete]. */
data class AudioRecordConfig(
    /** Maximum recording duration in seconds. */
    val maxDurationSeconds: Int? = null,
    /** Stop after this many seconds of silence. */
    val silenceTimeoutSeconds: Double? = null,
    /** Desired quality. Default STANDARD. */
    val quality: AudioQuality = AudioQuality.STANDARD,
)
