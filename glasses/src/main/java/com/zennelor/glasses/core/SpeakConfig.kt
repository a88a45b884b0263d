package com.zennelor.glasses.core

/**
 * Speech parameters.
 */
data class SpeakConfig(
    val voice: String? = null,
    val rate: Double = 1.0,
    val pitch: Double = 1.0,
    val volume: Double = 1.0,
    val waitForCompletion: Boolean = true,
)
