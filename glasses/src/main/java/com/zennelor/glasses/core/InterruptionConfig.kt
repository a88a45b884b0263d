package com.zennelor.glasses.core

/** Thresholds that tell a real barge-in from a short backchannel while the agent speaks. */
data class InterruptionConfig(
    val minDurationMs: UInt,
    val minWords: UInt,
    val backchannelWindowMs: UInt,
    val backchannelOverrideDurationMs: UInt,
) {
    companion object
}
