package com.zennelor.glasses.core

/** What is known of a user's speech heard while the agent speaks. */
data class SpeechObservation(
    val durationMs: UInt,
    val wordCount: UInt? = null,
    val isEcho: Boolean = false,
    val agentSpeakingElapsedMs: UInt? = null,
) {
    companion object
}
