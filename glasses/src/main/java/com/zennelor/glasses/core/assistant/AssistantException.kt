package com.zennelor.glasses.core.assistant

/**
 * Exception carrying the underlying [AssistantError] for diagnostic
 * purposes.
 */
public class AssistantException(
    public val error: AssistantError,
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
