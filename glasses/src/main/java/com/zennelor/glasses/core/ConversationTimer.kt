package com.zennelor.glasses.core

/**
 * The conversation timers.
 */
enum class ConversationTimer {
    SILENCE;

    /**
     * An empty companion still lets extensions target ConversationTimer.Companion.
     */
    companion object
}
