/*
 * Holds a finished recording's transcript, duration in milliseconds and optional raw audio URI.
 */
package com.zennelor.glasses.core

/**
 * Completed recording payload.
 */
data class AudioRecording(
    var transcript: String,
    var audioDurationMs: Long,
    var rawAudioUri: String?,
) {
    companion object
}
