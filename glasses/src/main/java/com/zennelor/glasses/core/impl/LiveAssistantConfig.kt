package com.zennelor.glasses.core.impl

/**
 * Live-assistant (realtime) config. Every field is nullable.
 */
public data class LiveAssistantConfig(
    val realtimeModel: String?,
    val voice: String?,
    val compactionModel: String?,
    val withinSessionMemory: String?,
)
