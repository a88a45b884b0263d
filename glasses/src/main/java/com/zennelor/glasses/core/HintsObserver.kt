package com.zennelor.glasses.core

/**
 * Receives voice hints.
 */
interface HintsObserver {
    /**
     * The whole list arrives in one call and may be empty.
     */
    fun onHints(hints: List<VoiceHint>)

    companion object
}
