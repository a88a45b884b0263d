/*
 * Pairs a required stream resolution with a frame rate that defaults to null.
 */
package com.zennelor.glasses.core

data class PreferredStreamConfig(
    val resolution: Resolution,
    /** Optional frame-rate preference. */
    val frameRate: Int? = null,
)
