package com.zennelor.glasses.core

/**
 * Receives per-phrase fire statistics, keyed by registration id.
 */
interface StatsObserver {
    fun onStats(stats: Map<String, VoiceHintStats>)

    companion object
}
