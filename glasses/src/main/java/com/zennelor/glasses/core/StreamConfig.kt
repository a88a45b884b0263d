package com.zennelor.glasses.core

/** The running stream's configuration. */
data class StreamConfig(val resolution: Resolution, val fps: Int, val codec: Codec) {
    companion object
}
