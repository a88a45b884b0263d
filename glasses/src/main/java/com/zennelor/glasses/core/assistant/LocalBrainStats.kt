package com.zennelor.glasses.core.assistant

/**
 * Timing/shape stats from a local generation. Prefix-cache fields default to
 * "no reuse observed" (0 / "").
 */
data class LocalBrainStats(
    val promptTokens: Int,
    val generationTokens: Int,
    /** Prompt processing (prefill) time, seconds. */
    val promptSeconds: Double,
    /** Token generation (decode) time, seconds. */
    val generateSeconds: Double,
    /** Leading prompt tokens served from the backend's prefix cache.
        0 with a blank `cacheDisposition` = no reuse observed. */
    val cacheReusedTokens: Int = 0,
    /** The raw backend cache disposition label; `""` = unreported. */
    val cacheDisposition: String = "",
)
