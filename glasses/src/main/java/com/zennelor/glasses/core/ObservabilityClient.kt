package com.zennelor.glasses.core

/**
 * Wraps an AI call for observability.
 */
public interface ObservabilityClient {
  /**
   * Returns block's result. When failureReason is given, it derives a failure string from that
   * result.
   */
  public suspend fun <T> aiCall(
      label: String,
      metadata: Map<String, String> = emptyMap(),
      failureReason: ((T) -> String?)? = null,
      block: suspend () -> T,
  ): T
}
