/*
 * Sealed transcript result, so a when over Partial and Final needs no else branch.
 */
package com.zennelor.glasses.core

/**
 * Transcription result: either a partial or a final segment.
 */
public sealed class Transcript {
    public data class Partial(
        public val text: String,
        public val confidence: Double,
    ) : Transcript() {
        public companion object
    }

    /**
     * Only Final carries startMs and endMs timings, and either may be null.
     */
    public data class Final(
        public val text: String,
        public val confidence: Double,
        public val startMs: Long?,
        public val endMs: Long?,
    ) : Transcript() {
        public companion object
    }

    public companion object
}
