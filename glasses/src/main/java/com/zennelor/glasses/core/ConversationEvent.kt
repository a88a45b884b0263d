package com.zennelor.glasses.core

/**
 * Inputs to the conversation state machine.
 *
 * Each event is fed to [ConversationLoop.handle], which returns the side
 * effects the driving adapter should perform.
 */
public sealed class ConversationEvent {
    /** User action: start managing the conversation. */
    object Start : ConversationEvent()

    /** User action: stop managing the conversation. */
    object Stop : ConversationEvent()

    /** Speech was just detected. */
    object SpeechStarted : ConversationEvent()

    /** One utterance finished. */
    object UtteranceFinished : ConversationEvent()

    /** STT produced a transcript. */
    data class TranscriptReady(public val text: String) : ConversationEvent() {
        /**
         * The empty companion object gives callers a target for extension functions written as
         * TranscriptReady.name().
         */
        companion object
    }

    /** Authoritative reply: the full text of the finished turn. */
    data class ReplyReady(public val text: String) : ConversationEvent() {
        companion object
    }

    /** The reply was silence. */
    object ReplySilent : ConversationEvent()

    /**
     * Streamed incremental assistant text. [ReplyFinished] closes the batch.
     */
    data class ReplyChunk(public val text: String) : ConversationEvent() {
        /**
         * Chunks only append to the streamed text; the batch stays open until ReplyFinished
         * arrives.
         */
        companion object
    }

    /** End of a streamed reply (see [ReplyChunk]). */
    object ReplyFinished : ConversationEvent()

    /** The driving adapter reports that TTS playback finished. */
    object SpeechCompleted : ConversationEvent()

    /** Request to speak this sentence. */
    data class SpeakRequested(public val text: String) : ConversationEvent() {
        companion object
    }

    /** A timer the state machine registered has fired. */
    data class TimerFired(public val timer: com.zennelor.glasses.core.ConversationTimer) : ConversationEvent() {
        /**
         * Carries which registered timer fired, so one event type serves every timer.
         */
        companion object
    }

    /**
     * Companion objects on the type and its cases stay empty so extensions can be added from
     * outside.
     */
    companion object
}
