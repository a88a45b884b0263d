/*
 * Declares the glasses' audio operations: recording, speech and raw playback suspend and report
 * failures as AudioError inside ZennelorResult, while captured chunks and transcripts are
 * delivered as Flows.
 */
package com.zennelor.glasses.core

import kotlinx.coroutines.flow.Flow

/** The audio subsystem. */
interface AudioClient {

    suspend fun recordDiscrete(
        config: AudioRecordConfig = AudioRecordConfig(),
    ): ZennelorResult<AudioRecording, AudioError>

    /**
     * With the default config, chunks target 20 ms at 16000 Hz, about 320 samples each.
     */
    fun audioChunks(
        config: AudioChunkConfig = AudioChunkConfig(),
    ): Flow<AudioChunk>

    fun transcriptions(
        config: TranscriptionConfig = TranscriptionConfig(),
    ): Flow<Transcript>

    suspend fun speak(
        text: String,
        config: SpeakConfig = SpeakConfig(),
    ): ZennelorResult<Unit, AudioError>

    suspend fun cancelSpeak()

    suspend fun earcon(sound: EarconSound, volume: Double = 1.0)

    suspend fun sendAudio(
        pcm16: ByteArray,
        sampleRate: Int,
    ): ZennelorResult<Unit, AudioError>

    suspend fun stopAudio()

    val outputFidelity: OutgoingAudioFidelity
}
