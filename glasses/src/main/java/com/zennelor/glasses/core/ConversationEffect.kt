package com.zennelor.glasses.core

/**
 * Effects the machine emits for the caller to execute.
 *
 * Each timer is labelled by [ConversationTimer].
 */
sealed class ConversationEffect {
    object Transcribe : ConversationEffect()
    data class BeginInference(val text: String) : ConversationEffect() {
        companion object
    }
    object CancelInference : ConversationEffect()
    data class Speak(val text: String) : ConversationEffect() {
        companion object
    }
    object CancelSpeech : ConversationEffect()
    /**
     * UInt keeps the delay non-negative.
     */
    data class ScheduleTimer(val timer: ConversationTimer, val ms: UInt) : ConversationEffect() {
        companion object
    }
    data class CancelTimer(val timer: ConversationTimer) : ConversationEffect() {
        companion object
    }
    object RequestSleep : ConversationEffect()

    /**
     * Empty companion is a receiver for extension members.
     */
    companion object
}
