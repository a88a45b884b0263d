package com.zennelor.glasses.core

/**
 * A semantic voice-conversation event delivered to a [RealtimeObserver].
 *
 * Each variant carries its own fields, modelled as `data class` members of a
 * `sealed class`; variants without data are `object`s.
 */
sealed class RealtimeEvent {
    /** The user spoke (finalized input transcription). */
    data class UserSpoke(val transcript: String) : RealtimeEvent() {
        /**
         * As a data class, two UserSpoke events with the same transcript are equal and hash alike,
         * so equality cannot tell repeated utterances apart.
         */
        companion object
    }

    /** The assistant spoke (finalized output transcription). */
    data class AssistantSpoke(val transcript: String) : RealtimeEvent() {
        companion object
    }

    /** The assistant's reply audio began playing. */
    object AssistantAudioStarted : RealtimeEvent()

    /** The assistant's reply audio finished. */
    object AssistantAudioFinished : RealtimeEvent()

    /** The assistant's audio playout level. */
    data class AssistantAudioLevel(val level: Float) : RealtimeEvent() {
        companion object
    }

    /** The model invoked a tool. */
    data class ToolCalled(
        val name: String,
        val argsJson: String,
        val callId: String,
    ) : RealtimeEvent() {
        companion object
    }

    /** A tool finished executing. */
    data class ToolResult(
        val callId: String,
        val name: String,
        val output: String,
        val isError: Boolean,
        val durationMs: Long,
    ) : RealtimeEvent() {
        companion object
    }

    /** The session or a tool failed. */
    data class Error(val kind: String, val message: String) : RealtimeEvent() {
        companion object
    }

    /** The session came up with the given [model] and [voice]. */
    data class SessionStarted(val model: String, val voice: String) : RealtimeEvent() {
        companion object
    }

    /**
     * The transport dropped and the session was resumed; [downtimeMs] is how
     * long the connection was down.
     */
    data class Reconnected(val reason: String, val downtimeMs: Long) : RealtimeEvent() {
        companion object
    }

    /**
     * The session ended with a machine-readable [reason]; [message] is optional
     * human-facing text.
     */
    data class SessionEnded(val reason: String, val message: String?) : RealtimeEvent() {
        companion object
    }

    /** The user stayed silent past the idle timeout. */
    object SilenceTimeout : RealtimeEvent()

    /**
     * The empty companion lets extension functions be called on the type name, as in
     * RealtimeEvent.foo(); removing it breaks any such extension. Adding a variant breaks
     * compilation of every exhaustive when over RealtimeEvent that has no else branch.
     */
    companion object
}
