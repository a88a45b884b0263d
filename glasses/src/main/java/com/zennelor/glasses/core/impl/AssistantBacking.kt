package com.zennelor.glasses.core.impl

/** How an assistant provider talks to its cloud gateway. */
sealed interface AssistantBacking {
    /** Resolved realtime gateway WebSocket URL. */
    val realtimeBaseWsUrl: String
    /** Resolved gateway chat-completions URL. */
    val chatCompletionsUrl: String
    /** Resolved gateway memory URL, or null when not applicable. */
    val memoryUrl: String?
    /** Bearer token for gateway auth; null when absent. */
    fun authToken(): String?

    /** The project identifier; null by default. */
    val projectKey: String?
        get() = null
}
