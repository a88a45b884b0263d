/*
 * Models the four kinds of entry a realtime transcript can hold: user text, assistant text, a tool
 * call and a tool result, each with its own timestamp.
 */
package com.zennelor.glasses.core

/** One turn in the session-owned realtime transcript. */
sealed class RealtimeTurn {
    data class UserText(val text: String, val timestampMs: Long) : RealtimeTurn() {
        companion object
    }

    data class AssistantText(val text: String, val timestampMs: Long) : RealtimeTurn() {
        companion object
    }

    data class ToolCall(val name: String, val callId: String, val argsJson: String, val timestampMs: Long) : RealtimeTurn() {
        companion object
    }

    /**
     * Holds no tool name, so it links to its ToolCall only through a matching callId.
     */
    data class ToolResult(val callId: String, val output: String, val timestampMs: Long) : RealtimeTurn() {
        companion object
    }

    companion object
}
