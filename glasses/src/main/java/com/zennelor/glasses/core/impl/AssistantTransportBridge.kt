/*
 * Turns assistant records from the event logger into JSON frames and pushes them onto the
 * browser-simulator transport's outbound queue. Once start is called, a collector in the given
 * scope keeps running until that scope is cancelled. It filters the logger's flow down to
 * assistant records and maps each event through buildFrame. Every frame carries a "type" string
 * that starts with "assistant.", and its other keys are snake_case.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.BrowserSimTransport
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.RuntimeEvent
import com.zennelor.glasses.core.assistant.AssistantEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Forwards `:core`'s assistant runtime events into the
 * [BrowserSimTransport] outbound queue as JSON frames.
 *
 * Only attaches when the active transport is [BrowserSimTransport] —
 * for any other transport, [start] does nothing and assistant events
 * are not forwarded.
 *
 * Lifecycle:
 *   val bridge = AssistantTransportBridge(transport, eventLogger, scope)
 *   bridge.start()   // subscribes to eventLogger.events in scope
 *   ... runtime produces events ...
 */
class AssistantTransportBridge(
    private val transport: GlassesTransport,
    private val eventLogger: EventLogger,
    private val scope: CoroutineScope,
) {

    /**
     * Each call launches another collector, so calling start twice makes every event go out twice.
     */
    fun start() {
        // The transport is checked only once, here. Because transport is a private val, this check
        // smart-casts it for the lambda below, which lets it call sendOutbound.
        if (transport !is BrowserSimTransport) return
        // Frames are sent one at a time, in the order the events arrive on the logger's flow.
        eventLogger.events
            .filterIsInstance<RuntimeEvent.Assistant>()
            .onEach { record ->
                transport.sendOutbound(buildFrame(record.event))
            }
            .launchIn(scope)
    }

    /**
     * Maps one event to its wire shape. Because the when is an expression, each event type needs a
     * branch that returns a JsonObject.
     */
    private fun buildFrame(event: AssistantEvent): JsonObject = when (event) {
        is AssistantEvent.SessionStarted -> buildJsonObject {
            put("type", JsonPrimitive("assistant.session_started"))
            put("provider", JsonPrimitive(event.provider))
            // A null model still writes the key with a JSON null rather than leaving it out, so a
            // reader always sees "model". The same holds for voice.
            put("model", event.model?.let(::JsonPrimitive) ?: JsonNull)
            put("voice", event.voice?.let(::JsonPrimitive) ?: JsonNull)
        }
        is AssistantEvent.SessionEnded -> buildJsonObject {
            put("type", JsonPrimitive("assistant.session_ended"))
            // The enum constant name is lowercased, so a constant named FOO_BAR is sent as
            // "foo_bar".
            put("reason", JsonPrimitive(event.reason.name.lowercase()))
            put("message", event.message?.let(::JsonPrimitive) ?: JsonNull)
        }
        is AssistantEvent.UserSpoke -> buildJsonObject {
            put("type", JsonPrimitive("assistant.user_spoke"))
            put("transcript", JsonPrimitive(event.transcript))
        }
        is AssistantEvent.AssistantSpoke -> buildJsonObject {
            put("type", JsonPrimitive("assistant.assistant_spoke"))
            put("transcript", JsonPrimitive(event.transcript))
        }
        is AssistantEvent.AssistantAudioStarted -> buildJsonObject {
            put("type", JsonPrimitive("assistant.audio_started"))
        }
        is AssistantEvent.AssistantAudioFinished -> buildJsonObject {
            put("type", JsonPrimitive("assistant.audio_finished"))
        }
        is AssistantEvent.ToolCalled -> buildJsonObject {
            put("type", JsonPrimitive("assistant.tool_called"))
            put("name", JsonPrimitive(event.name))
            // args is put as a JsonElement, so any nested structure is kept as is and is not
            // turned into a string.
            put("args", event.args)
            put("call_id", JsonPrimitive(event.callId))
        }
        is AssistantEvent.ToolResultEvent -> buildJsonObject {
            put("type", JsonPrimitive("assistant.tool_result"))
            // call_id matches this result to the tool_called frame that has the same id.
            put("call_id", JsonPrimitive(event.callId))
            put("name", JsonPrimitive(event.name))
            put("output", JsonPrimitive(event.output))
            put("is_error", JsonPrimitive(event.isError))
            // Durations are sent as JSON numbers in milliseconds, not as strings.
            put("duration_ms", JsonPrimitive(event.durationMs))
        }
        is AssistantEvent.Reconnected -> buildJsonObject {
            put("type", JsonPrimitive("assistant.reconnected"))
            put("reason", JsonPrimitive(event.reason.name.lowercase()))
            put("downtime_ms", JsonPrimitive(event.downtimeMs))
        }
        is AssistantEvent.Error -> buildJsonObject {
            put("type", JsonPrimitive("assistant.error"))
            put("kind", JsonPrimitive(event.kind))
            put("message", JsonPrimitive(event.message))
        }
        is AssistantEvent.WentDormant -> buildJsonObject {
            put("type", JsonPrimitive("assistant.went_dormant"))
        }
        is AssistantEvent.LocalModelRequired -> buildJsonObject {
            put("type", JsonPrimitive("assistant.local_model_required"))
            put("model_id", JsonPrimitive(event.modelId))
            // The reason is lowercased in the same way as the other enum fields, so every enum
            // value on the wire looks alike.
            put("reason", JsonPrimitive(event.reason.name.lowercase()))
            put("spoken_message", JsonPrimitive(event.spokenMessage))
        }
        is AssistantEvent.AutoModelResolved -> buildJsonObject {
            put("type", JsonPrimitive("assistant.auto_model_resolved"))
            put("served_model_id", JsonPrimitive(event.servedModelId))
            put("is_local", JsonPrimitive(event.isLocal))
            // cloud_reason is either a lowercased enum name or JSON null, and the key is always
            // present.
            put("cloud_reason", event.cloudReason?.let { JsonPrimitive(it.name.lowercase()) } ?: JsonNull)
            put("download_target", event.downloadTarget?.let(::JsonPrimitive) ?: JsonNull)
        }
    }
}
