package com.zennelor.glasses.core

/**
 * Receives video frames as raw bytes together with their timestamp and
 * dimensions.
 */
interface VideoFrameSink {
    fun onVideoFrame(timestampMs: Long, width: Int, height: Int, data: ByteArray)

    /**
     * The empty companion lets callers attach extension functions to VideoFrameSink.
     */
    companion object;
}
