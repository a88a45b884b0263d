package com.zennelor.glasses.core.assistant

/**
 * Categorised assistant errors so apps can branch on the failure kind.
 */
public sealed class AssistantError {

    /** No provider API key is available. */
    public object NoApiKey : AssistantError()

    /** Activation was requested while the assistant was already active. */
    public object AlreadyActive : AssistantError()

    /**
     * The session has already ended. Start a fresh session rather than
     * retrying on the closed one.
     */
    public object SessionEnded : AssistantError()

    /** The assistant session has not fully started yet. */
    public object NotReady : AssistantError()

    /**
     * Underlying transport failure. The wrapped [cause] preserves the
     * original exception for diagnostic logging.
     */
    public data class NetworkError(public val cause: Throwable) : AssistantError()

    /**
     * The backend reported an error. [code] is the error code; [message] is
     * the human-readable explanation.
     */
    public data class ProviderError(
        public val code: String,
        public val message: String,
    ) : AssistantError()
}
