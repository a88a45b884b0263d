package com.zennelor.glasses.core.assistant

/**
 * Opt-in spoken-error surface. Error types adopt this marker to provide a
 * [spokenMessage] that is safe to speak.
 */
interface SpeakableBrainError {
    /**
     * Only error types implementing this marker provide a message meant to be spoken.
     */
    val spokenMessage: String
}
