package com.zennelor.glasses.core

/**
 * Push-style sink for raw audio chunks.
 */
fun interface AudioChunkSink {
    /** Called for each captured chunk with its timestamp, sample rate and data. */
    fun onAudioChunk(timestampMs: Long, sampleRate: Int, data: ByteArray)

    /**
     * The empty companion lets extensions be called as AudioChunkSink.name(...).
     */
    companion object
}
