package com.zennelor.glasses.core.assistant

/**
 * In-process, on-device text-to-speech.
 */
interface LocalVoiceSynthesizer {
    /**
     * Whether the synthesizer can synthesize *right now*.
     */
    suspend fun isReady(): Boolean

    /**
     * Load the engine ahead of the first synthesis.
     */
    suspend fun warmUp()

    /**
     * Synthesize [text], streaming audio frames through [emit] as they decode. Returns the seconds
     * of audio produced, or null when synthesis failed or was cancelled.
     */
    suspend fun synthesize(
        text: String,
        emit: (pcm16: ByteArray, sampleRateHz: Int) -> Unit,
    ): Double?

    /** Stop an in-flight synthesize. */
    suspend fun cancel()
}
