package com.zennelor.glasses.core

/**
 * The states of a conversation.
 */
enum class ConversationState {
    /**
     * Declaration order fixes ordinal values, so reordering changes ordinal-based comparisons.
     */
    IDLE, LISTENING, TRANSCRIBING, THINKING, SPEAKING;

    companion object
}
