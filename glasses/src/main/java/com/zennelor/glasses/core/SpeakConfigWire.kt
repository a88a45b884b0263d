/*
 * Unlike SpeakConfig, every constructor argument is required, since no field has a default value.
 */
package com.zennelor.glasses.core

/**
 * Mutable mirror of [SpeakConfig].
 */
public data class SpeakConfigWire(
    var voice: String?,
    var rate: Double,
    var pitch: Double,
    var volume: Double,
    var waitForCompletion: Boolean,
) {
    companion object
}
