package com.zennelor.glasses.core.assistant

interface LocalTurnBrain {
    /**
     * Tool calls reach [execute] as a name plus a raw JSON argument string, and the string it
     * returns is that tool's result.
     */
    suspend fun runTurn(
        instructions: String,
        userText: String,
        tools: List<LocalBrainTool>,
        execute: suspend (name: String, argumentsJson: String) -> String,
        onToolCalled: (name: String, arguments: String) -> Unit,
        onToolResult: (name: String, result: String) -> Unit,
        onReplyChunk: (text: String) -> Unit,
        onStats: (LocalBrainStats) -> Unit,
    ): String?

    suspend fun composeGreeting(instructions: String, prompt: String?, tools: List<LocalBrainTool>): String?

    /** Cache the static instructions+tool prefix ahead of the first turn. */
    suspend fun prefillPrefix(instructions: String, tools: List<LocalBrainTool>)

    /** Eagerly spin up the backend so the first turn has no warm-up latency. */
    suspend fun warmUp()

    suspend fun clearHistory()
}
