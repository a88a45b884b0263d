package com.zennelor.glasses.core.assistant

/**
 * Interface for starting, stopping and querying assistant sessions.
 */
interface AssistantClient {
    /**
     * Start a new assistant session with the given provider and configuration.
     */
    suspend fun start(
        provider: AssistantProvider,
        block: AssistantConfigBuilder.() -> Unit
    ): AssistantSession

    /** Create a session for the given config. */
    fun createSession(config: AssistantConfig): AssistantSession

    /** Stop the active session, if any. */
    suspend fun stop()

    /** The active session (null if none). */
    val activeSession: AssistantSession?
}
