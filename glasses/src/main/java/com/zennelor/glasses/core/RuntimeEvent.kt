package com.zennelor.glasses.core

import com.zennelor.glasses.core.assistant.AssistantEvent
import kotlinx.serialization.json.JsonElement

/**
 * Events emitted on the runtime observable.
 */
sealed interface RuntimeEvent {
    /**
     * Records both the previous and new JSON value of a toggle, plus the source of the change.
     */
    data class ToggleChanged(
        val key: String,
        val oldValue: JsonElement,
        val newValue: JsonElement,
        val source: ToggleSource,
    ) : RuntimeEvent

    data class CoexistenceWarning(
        val blocked: String,
        val reason: String,
    ) : RuntimeEvent

    /**
     * payload defaults to null, so plain log lines carry no structured data.
     */
    data class Log(
        val level: LogLevel,
        val message: String,
        val payload: JsonElement? = null,
    ) : RuntimeEvent

    /**
     * Carries the raw transcript of an utterance that matched no intent.
     */
    data class UnrecognizedUtterance(
        val rawTranscript: String,
    ) : RuntimeEvent

    /**
     * Wraps an assistant-namespace event so it flows on the [RuntimeEvent]
     * observable.
     */
    data class Assistant(
        val event: AssistantEvent,
    ) : RuntimeEvent
}
