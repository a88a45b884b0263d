package com.zennelor.glasses.core

/** Server VAD or Semantic VAD for realtime turn detection. */
sealed class RealtimeTurnDetection {
    data class ServerVad(val threshold: Double, val prefixPaddingMs: Int, val silenceDurationMs: Int) : RealtimeTurnDetection() {
        companion object
    }

    /**
     * A singleton object, so semantic VAD has no tunable parameters, unlike ServerVad.
     */
    object SemanticVad : RealtimeTurnDetection()

    companion object
}
