package com.zennelor.glasses.core.assistant

import com.zennelor.glasses.core.assistantCatalogModels
import com.zennelor.glasses.core.assistantCatalogVoices

/**
 * Voice and realtime-model catalog, built from the core catalog entries.
 */
object AssistantCatalog {

    /**
     * voicesForModel matches on provider, so it must match a Model provider string exactly.
     */
    data class Voice(
        val id: String,
        val label: String,
        val provider: String = "openai",
    )

    /** Voice catalog, mapped from the core catalog voices. */
    val voices: List<Voice> = assistantCatalogVoices()
        .map { Voice(it.id, it.label, it.provider) }

    /**
     * Unknown model ids report false from modelSupportsReasoning.
     */
    data class Model(
        val id: String,
        val label: String,
        val description: String,
        /** True for models that support a reasoning-effort setting. */
        val reasoningCapable: Boolean,
        val provider: String = "openai",
    )

    /** Realtime-model catalog, mapped from the core catalog models. */
    val realtimeModels: List<Model> = assistantCatalogModels()
        .map { Model(it.id, it.label, it.description, it.reasoningCapable, it.provider) }

    /** True if this voice is in the catalog. */
    fun isKnownVoice(voiceId: String): Boolean =
        voices.any { it.id == voiceId }

    /** Voices of the model's provider; unknown models fall back to "openai". */
    fun voicesForModel(modelId: String): List<Voice> {
        // With duplicate ids the first catalog entry wins, and an unknown id still gets the openai
        // voices rather than an empty list.
        val provider = realtimeModels.firstOrNull { it.id == modelId }?.provider
            ?: "openai"
        // The result is empty when no voice shares the model's provider.
        return voices.filter { it.provider == provider }
    }

    /** True if this model is in the catalog. */
    fun isKnownModel(modelId: String): Boolean =
        realtimeModels.any { it.id == modelId }

    /** True if this model advertises reasoning-effort support. */
    internal fun modelSupportsReasoning(modelId: String): Boolean =
        realtimeModels.firstOrNull { it.id == modelId }?.reasoningCapable ?: false
}
