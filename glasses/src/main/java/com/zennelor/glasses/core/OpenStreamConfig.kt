package com.zennelor.glasses.core

/** What the core asks a bridge's camera stream to open with. */
data class OpenStreamConfig(val resolution: Resolution, val frameRate: Int) {
    companion object
}
