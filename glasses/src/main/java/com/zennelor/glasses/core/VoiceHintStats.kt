package com.zennelor.glasses.core

/**
 * Firing state for one [VoiceRegistration].
 *
 * - [firedCount] is how many times the entry has fired.
 * - [lastFiredAtMs] is the time of the last firing in milliseconds, or `null`.
 */
data class VoiceHintStats(
    var firedCount: Long,
    var lastFiredAtMs: Long?,
) {
    /**
     * This empty companion lets extension functions be called on the type name.
     */
    companion object
}
