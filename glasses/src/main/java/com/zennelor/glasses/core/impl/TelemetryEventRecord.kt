package com.zennelor.glasses.core.impl

/**
 * One queued telemetry event. [category] is `custom` for app events and `runtime` for the SDK's
 * baseline events; [enqueuedAtMs] ages it out of the retry queue.
 */
internal data class TelemetryEventRecord(
    val eventId: String,
    val clientTimestamp: String,
    val category: String,
    val name: String,
    val userSegment: String?,
    val properties: Map<String, Any?>,
    val enqueuedAtMs: Long,
)
