package com.zennelor.glasses.core

/**
 * Resolution and frame rate after battery-save clamping, with whether a
 * clamp was applied.
 */
data class BatterySaveClamp(
    var resolution: Resolution,
    var frameRate: Int,
    var clamped: Boolean,
) {
    /**
     * Empty companion allows extension functions declared on BatterySaveClamp.Companion.
     */
    companion object
}
