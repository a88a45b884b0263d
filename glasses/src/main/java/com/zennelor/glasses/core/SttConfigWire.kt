package com.zennelor.glasses.core

/** Configuration for an STT session. */
data class SttConfigWire(
    var language: String,
    var partial: Boolean,
) {
    /**
     * Empty companion lets extension functions be called as SttConfigWire.name(...).
     */
    companion object
}
