package com.zennelor.glasses.core

import kotlinx.coroutines.flow.StateFlow

/**
 * Registers spoken phrases as voice hints and runs handlers when they are
 * heard. [hints] exposes the registered hints and [stats] their per-hint
 * statistics.
 */
interface VoiceClient {
    /** Currently registered voice hints. */
    val hints: StateFlow<List<VoiceHint>>

    /** Per-hint statistics keyed by hint id. */
    val stats: StateFlow<Map<String, VoiceHintStats>>

    /** Registers [phrase] as a hint without a handler. */
    fun registerHint(phrase: String, label: String? = null, stops: List<String> = emptyList()): VoiceRegistration

    /** Registers [phrase] and runs [handler] when it is heard.
     *  [firesWhen] controls when the phrase is live. */
    fun onPhrase(
        phrase: String,
        label: String? = null,
        stops: List<String> = emptyList(),
        firesWhen: VoiceScope = VoiceScope.WhenDormant,
        handler: suspend () -> Unit,
    ): VoiceRegistration

    /** Reports that the hint with [id] fired. */
    fun reportFired(id: String)
}
