/*
 * Holds the outcome of recording audio: Ok wraps the AudioRecording and Err wraps an AudioError,
 * so callers branch exhaustively.
 */
package com.zennelor.glasses.core

sealed class RealMetaRecordAudioResult {
    data class Ok(val recording: AudioRecording) : RealMetaRecordAudioResult() {
        companion object
    }
    data class Err(val error: AudioError) : RealMetaRecordAudioResult() {
        companion object
    }

    companion object
}
