package com.zennelor.glasses.core.assistant

import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptionConfig

/**
 * The app-supplied on-device speech recognizer. Transcripts are read out of
 * [start]'s callback.
 */
interface LocalRecognizer {
    /** Loadable right now. */
    suspend fun isReady(): Boolean
    /** Warm the model so the first session doesn't pay cold-load. */
    suspend fun warmUp()
    /** Begin a session: push audio via [feed], emit transcripts. */
    fun start(config: TranscriptionConfig, emit: (Transcript) -> Unit)
    /** Feed 16-bit PCM to the active session. */
    fun feed(pcm16: ByteArray, sampleRate: Int)
    /** Stop the active session. */
    fun stop()
}
