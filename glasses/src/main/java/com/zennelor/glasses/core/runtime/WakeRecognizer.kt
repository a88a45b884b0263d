package com.zennelor.glasses.core.runtime

/**
 * The narrow interface the [VoskWakeEngine] drives over a speech recognizer, so a fake can exercise the
 * partial/final/teardown paths without a native recognizer.
 */
interface WakeRecognizer {
    /** Feed a 16 kHz mono 16-bit-PCM chunk ([length] valid bytes). True when an utterance final is available. */
    fun acceptWaveform(samples: ByteArray, length: Int): Boolean

    /** Latest partial (in-progress) hypothesis as JSON (`{"partial":"..."}`). */
    fun partialResult(): String

    /** Finalized utterance result as JSON (`{"text":"..."}`). */
    fun result(): String

    /** Release the recognizer. */
    fun close()
}
