package com.zennelor.glasses.core

/** Configuration for [AudioClient.audioChunks]. */
data class AudioChunkConfig(
    /** Target chunk duration in milliseconds. Default 20. */
    val chunkMillis: Int = 20,
    /** Sample rate in Hz. */
    val sampleRate: Int = 16000,
)
