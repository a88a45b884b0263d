package com.zennelor.glasses.core

/**
 * Host-side playback of PCM audio at the given sample rate.
 */
interface RealtimeAudioSink {
    /**
     * The rate comes with every call, so successive chunks may differ.
     */
    fun play(sampleRate: Int, pcm: ByteArray)

    /** Stop any in-progress playback. */
    fun cancelPlayback()

    companion object
}
