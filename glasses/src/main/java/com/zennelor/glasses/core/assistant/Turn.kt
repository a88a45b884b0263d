package com.zennelor.glasses.core.assistant

/**
 * A single entry in the agent's conversation history.
 */
sealed class Turn {
    /**
     * Every turn kind carries a millisecond timestamp, so history can be read without matching on
     * the subclass.
     */
    abstract val timestampMs: Long

    data class UserText(val text: String, override val timestampMs: Long) : Turn()

    data class AssistantText(val text: String, override val timestampMs: Long) : Turn()

    /** LLM asked to invoke a tool. [callId] correlates to the [ToolReturn]. */
    data class ToolInvocation(
        val name: String,
        val callId: String,
        val argsJson: String,
        override val timestampMs: Long,
    ) : Turn()

    /** Result of a previous [ToolInvocation]. */
    data class ToolReturn(
        val callId: String,
        val output: String,
        override val timestampMs: Long,
    ) : Turn()
}
