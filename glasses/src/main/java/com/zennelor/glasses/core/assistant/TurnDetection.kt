package com.zennelor.glasses.core.assistant

/** Turn-detection strategy for VAD-capable providers. */
sealed class TurnDetection {
    /**
     * Server-side VAD.
     *
     * @property threshold Speech probability threshold 0.0–1.0.
     * @property prefixPaddingMs Audio (ms) included before speech onset to avoid clipping.
     * @property silenceDurationMs Silence (ms) required to trigger end-of-turn.
     */
    data class ServerVad(
        val threshold: Double = 0.5,
        val prefixPaddingMs: Int = 300,
        val silenceDurationMs: Int = 500,
    ) : TurnDetection()

    /** Semantic VAD — provider uses meaning, not silence, to detect turn end. */
    object SemanticVad : TurnDetection()
}
