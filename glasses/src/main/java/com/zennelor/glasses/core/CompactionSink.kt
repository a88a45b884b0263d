package com.zennelor.glasses.core

/** Hook for context compaction. */
public fun interface CompactionSink {
    /**
     * Turns arrive as a single JSON string; the call returns no result.
     */
    public fun requestSummary(turnsJson: String)

    public companion object
}
