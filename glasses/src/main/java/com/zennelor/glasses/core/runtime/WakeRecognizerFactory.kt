package com.zennelor.glasses.core.runtime

/**
 * Builds a [WakeRecognizer] for the given sample rate. Returns null when no recognizer is available.
 */
interface WakeRecognizerFactory {
    /**
     * A null result makes the engine report RecognizerUnavailable.
     */
    suspend fun create(sampleRate: Float): WakeRecognizer?
}
