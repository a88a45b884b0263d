package com.zennelor.glasses.core.assistant

import com.zennelor.glasses.core.assistantDefaultModel
import com.zennelor.glasses.core.assistantDefaultVoice

/**
 * Configuration sealed class selecting the assistant provider plus its
 * tuning fields. Each branch carries only the settings that make sense for
 * that backend.
 */
public sealed class AssistantProvider {

    /**
     * Managed realtime provider; the model id picks the vendor.
     *
     * @property model Backend model identifier. `null` means no override.
     * @property voice Built-in voice. `null` means no override.
     * @property turnDetection How speech boundaries are detected. See
     *   [TurnDetection].
     * @property reasoningEffort Reasoning effort level for the realtime model.
     */
    public data class Managed(
        val model: String? = null,
        val voice: String? = null,
        val turnDetection: TurnDetection = TurnDetection.ServerVad(),
        val reasoningEffort: ReasoningEffort = ReasoningEffort.Low,
    ) : AssistantProvider() {
        /**
         * Both defaults are read once, when the companion object is initialised. Later changes in
         * those functions' results are not seen.
         */
        public companion object {
            public val DEFAULT_MODEL: String = assistantDefaultModel()
            public val DEFAULT_VOICE: String = assistantDefaultVoice()
        }
    }

    /**
     * ReplaceWith keeps the same four arguments in the same order, so the IDE quick-fix maps them
     * one-to-one onto Managed.
     */
    @Deprecated(
        message = "Renamed to AssistantProvider.Managed \u2014 the model id picks the vendor, so naming the type after one vendor was misleading. Behaviour is unchanged.",
        replaceWith = ReplaceWith("AssistantProvider.Managed(model, voice, turnDetection, reasoningEffort)"),
    )
    /**
     * This is a separate data class. It is never equal to a Managed with the same fields, so a
     * `when` over AssistantProvider must handle both branches.
     */
    public data class OpenAi(
        val model: String? = null,
        val voice: String? = null,
        val turnDetection: TurnDetection = TurnDetection.ServerVad(),
        val reasoningEffort: ReasoningEffort = ReasoningEffort.Low,
    ) : AssistantProvider() {
        /**
         * Uses the same default functions as Managed, so OpenAi.DEFAULT_MODEL and DEFAULT_VOICE
         * match Managed's values.
         */
        public companion object {
            public val DEFAULT_MODEL: String = assistantDefaultModel()
            public val DEFAULT_VOICE: String = assistantDefaultVoice()
        }
    }

    /**
     * In-memory [AssistantProvider] for tests and demos without a real
     * backend.
     *
     * @property behavior Behavioural preset for the canned event stream.
     */
    public data class Mock(
        val behavior: MockBehavior = MockBehavior.MatchToolDescriptions,
    ) : AssistantProvider()

}

/** Normalize client-side provider variants: [AssistantProvider.OpenAi] maps to [AssistantProvider.Managed]. */
internal fun AssistantProvider.normalized(): AssistantProvider = when (this) {
    is AssistantProvider.OpenAi -> AssistantProvider.Managed(model, voice, turnDetection, reasoningEffort)
    else -> this
}
