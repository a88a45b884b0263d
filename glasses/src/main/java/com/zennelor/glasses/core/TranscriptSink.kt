/*
 * Transcript callback; as a fun interface, a lambda can implement it.
 */
package com.zennelor.glasses.core

public fun interface TranscriptSink {
    public fun onTranscript(transcript: Transcript)

    public companion object
}
