package com.zennelor.glasses.core

/** What the connected glasses can do, from the device's capability profile. */
data class GlassesCapabilities(
    val camera: Boolean,
    val microphone: Boolean,
    val speaker: Boolean,
    val display: Boolean,
)
