package com.zennelor.glasses.core.assistant

import com.zennelor.glasses.core.CloudFallbackReason
import kotlinx.serialization.json.JsonObject

/**
 * Events emitted by the assistant during a session. One type hierarchy,
 * exhaustive `when`.
 */
sealed class AssistantEvent {

    /** Upstream connection established. */
    data class SessionStarted(
        val provider: String,
        val model: String?,
        val voice: String?,
    ) : AssistantEvent()

    /** Upstream connection torn down. [reason] indicates why it ended. */
    data class SessionEnded(
        val reason: EndReason,
        val message: String? = null,
    ) : AssistantEvent()

    /** Transcript for the *user* side. */
    data class UserSpoke(val transcript: String) : AssistantEvent()

    /** Transcript for the *assistant* side. */
    data class AssistantSpoke(val transcript: String) : AssistantEvent()

    /** Assistant started emitting audio. Paired by [AssistantAudioFinished]. */
    object AssistantAudioStarted : AssistantEvent()

    /** Assistant audio stream ended. */
    object AssistantAudioFinished : AssistantEvent()

    /** Model requested a tool call, before execution. */
    data class ToolCalled(
        val name: String,
        val args: JsonObject,
        val callId: String,
    ) : AssistantEvent()

    /** Tool execution finished (success or error). */
    data class ToolResultEvent(
        val callId: String,
        val name: String,
        val output: String,
        val isError: Boolean,
        val durationMs: Long,
    ) : AssistantEvent()

    /** Mid-session reconnect completed. */
    data class Reconnected(
        val reason: ReconnectReason,
        val downtimeMs: Long,
    ) : AssistantEvent()

    /** Error reported during a session, identified by [kind]. */
    data class Error(
        val kind: String,
        val message: String,
    ) : AssistantEvent()

    /**
     * A session was requested on a local-provider model that isn't
     * installed. [spokenMessage] is meant to be relayed to the user.
     */
    data class LocalModelRequired(
        val modelId: String,
        val reason: LocalModelRequirement.Reason,
        val spokenMessage: String,
    ) : AssistantEvent()

    /**
     * The automatic model choice resolved to an actual served model.
     *
     * @property servedModelId the model name that was picked.
     * @property isLocal true when [servedModelId] is a local-provider model.
     * @property cloudReason why a cloud model was chosen, if [isLocal] is false.
     * @property downloadTarget the model id to download to run locally, if any.
     */
    data class AutoModelResolved(
        val servedModelId: String,
        val isLocal: Boolean,
        val cloudReason: CloudFallbackReason?,
        val downloadTarget: String?,
    ) : AssistantEvent()

    /** The assistant went dormant. */
    object WentDormant : AssistantEvent()

    /** Terminal session-end reason. */
    enum class EndReason {
        // SessionEnded.reason has no default, so every end event must pick one of these; adding a
        // constant breaks each exhaustive `when` expression over EndReason until it handles the
        // new value.
        User,
        Error,
        Ceiling,
    }

    /** Why the Assistant reconnected. */
    enum class ReconnectReason {
        /**
         * Each Reconnected event carries exactly one of these together with its downtimeMs; a new
         * constant here likewise breaks exhaustive `when` expressions over ReconnectReason.
         */
        ProactiveCadence,
        /**
         * Unlike EndReason.Ceiling, this reason travels in Reconnected, which reports a
         * mid-session reconnect, so the session goes on instead of ending with SessionEnded.
         */
        CeilingApproach,
        NetworkDrop,
    }
}
