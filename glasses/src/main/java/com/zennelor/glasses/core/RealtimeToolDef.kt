package com.zennelor.glasses.core

// ── Session-owned models for the bidirectional realtime (live/stream) category.

/** A tool offered to the realtime model. */
data class RealtimeToolDef(
    var name: String,
    var description: String,
    var schemaJson: String?,
    var blocking: Boolean
) {
    /**
     * Empty companion, so extension functions can be declared on it and called on the type name.
     */
    companion object
}
