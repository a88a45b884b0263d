/*
 * Holds the result of recording audio as exactly one of two cases: an Ok with the recording, or an
 * Err with the error.
 */
package com.zennelor.glasses.core

public sealed class RecordAudioResult {
    public data class Ok(val recording: AudioRecording) : RecordAudioResult() {
        public companion object
    }

    public data class Err(val error: AudioError) : RecordAudioResult() {
        public companion object
    }

    public companion object
}
