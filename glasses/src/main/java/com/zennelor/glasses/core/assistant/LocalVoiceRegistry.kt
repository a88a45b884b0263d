package com.zennelor.glasses.core.assistant

import java.util.concurrent.ConcurrentHashMap

object LocalVoiceRegistry {
    private val instances = ConcurrentHashMap<String, LocalVoiceSynthesizer>()

    // Memoized on id, but cleared whenever the factory is replaced so new instances come from the new factory.
    @Volatile
    var synthesizerFactory: ((String) -> LocalVoiceSynthesizer?)? = null
        set(value) {
            field = value
            instances.clear()
        }

    /** Resolve a cached synthesizer for [voiceId], or null if unavailable (no factory or nothing built). */
    fun resolve(voiceId: String): LocalVoiceSynthesizer? {
        val factory = synthesizerFactory ?: return null
        instances[voiceId]?.let { return it }
        // A null from the factory isn't cached, so the next resolve for this id tries the factory
        // again.
        val made = factory(voiceId) ?: return null
        // If two callers race, putIfAbsent keeps the first stored instance and both get it.
        return instances.putIfAbsent(voiceId, made) ?: made
    }
}
