/*
 * Provides audio capture, outgoing playback, speech and earcons by delegating to a
 * GlassesTransport, with every capture path gated on the toggle state. A one-shot recording checks
 * a single toggle snapshot. The chunk and transcription streams re-check the gate on every toggle
 * change and switch the transport stream on or off. Speech first tries a local synthesizer from
 * the voice registry and sends its PCM through the same outgoing-audio channel as sendAudio,
 * falling back to the transport's speak. An atomic reference to the in-flight local speak is
 * shared by speakViaLocalSynth and cancelSpeak, and the optional lifecycle hook receives outcome
 * and duration reports.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.AudioChunk
import com.zennelor.glasses.core.AudioChunkConfig
import com.zennelor.glasses.core.AudioClient
import com.zennelor.glasses.core.AudioError
import com.zennelor.glasses.core.AudioRecordConfig
import com.zennelor.glasses.core.AudioRecording
import com.zennelor.glasses.core.EarconSound
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.OutgoingAudioFidelity
import com.zennelor.glasses.core.SpeakConfig
import com.zennelor.glasses.core.SpeakRoute
import com.zennelor.glasses.core.ToggleClient
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptionConfig
import com.zennelor.glasses.core.assistant.LocalVoiceRegistry
import com.zennelor.glasses.core.assistant.LocalVoiceSynthesizer
import com.zennelor.glasses.core.audioErrorCode
import com.zennelor.glasses.core.listeningOnDefaultTrue
import com.zennelor.glasses.core.resolveAudioGate
import com.zennelor.glasses.core.resolveSpeakRoute
import com.zennelor.glasses.core.scalePcm16Gain
import com.zennelor.glasses.core.speakPlaybackRemainderMs
import com.zennelor.glasses.core.toggleBoolDefaultTrue
import com.zennelor.glasses.core.toggleExplicitlyTrue
import com.zennelor.glasses.core.validateOutgoingAudio
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.JsonElement

/**
 * [AudioClient] backed by a [GlassesTransport]. Capture flows are gated by
 * the `privacy_mode` / `audio_capture_enabled` toggles (master switch).
 */
class DefaultAudioClient(
    val transport: GlassesTransport,
    private val toggles: ToggleClient,
    private val onStreamLifecycle: StreamLifecycleHook? = null,
) : AudioClient {
    override suspend fun sendAudio(
        pcm16: ByteArray,
        sampleRate: Int,
    ): ZennelorResult<Unit, AudioError> {
        // An empty buffer returns Ok before the sample rate is checked, so an empty buffer
        // succeeds even with a rate that validation would reject.
        if (pcm16.isEmpty()) return ZennelorResult.Ok(Unit)
        // validateOutgoingAudio yields an error or null; any error returns before the transport
        // sees the chunk.
        validateOutgoingAudio(sampleRate)?.let { return ZennelorResult.Err(it) }
        transport.sendOutgoingAudioChunk(sampleRate, pcm16)
        return ZennelorResult.Ok(Unit)
    }

    override suspend fun stopAudio() {
        // Only stops outgoing audio; the active local speak is left to
        // `cancelSpeak`.
        transport.cancelOutgoingAudio()
    }

    override val outputFidelity: OutgoingAudioFidelity
        get() = transport.outgoingAudioFidelity

    override suspend fun recordDiscrete(config: AudioRecordConfig): ZennelorResult<AudioRecording, AudioError> {
        val startMs = System.currentTimeMillis()
        // The gate is read once from the current toggle snapshot, so a toggle change during the
        // recording does not interrupt it.
        val gateReason = resolveAudioGate()
        val result =
            if (gateReason != null) {
                ZennelorResult.Err(AudioError.DisabledByUser(gateReason))
            } else {
                transport.recordAudio(config)
            }
        // Gated refusals and transport failures are both reported as "failure"; errorCode is null
        // only on success.
        onStreamLifecycle?.onCapture(
            kind = "audio_clip",
            outcome = if (result is ZennelorResult.Ok) "success" else "failure",
            durationMs = System.currentTimeMillis() - startMs,
            errorCode = (result as? ZennelorResult.Err)?.error?.let { audioErrorCode(it) },
        )
        return result
    }

    override fun audioChunks(config: AudioChunkConfig): Flow<AudioChunk> {
        // distinctUntilChanged stops unrelated toggle updates from restarting the transport
        // stream. flatMapLatest cancels the running transport collection when the gate turns off
        // and starts a fresh one when it turns on. For example, privacy switching to true swaps in
        // emptyFlow, so chunks stop while the outer flow keeps collecting toggle state.
        val gated =
            toggles.state
                .map { state ->
                    val privacy = isPrivacyOn(state)
                    // An absent audio_capture_enabled entry counts as on.
                    val audioOk = asBoolDefaultTrue(state[GATE_TOGGLE])
                    !privacy && audioOk
                }.distinctUntilChanged()
                .flatMapLatest { on -> if (on) transport.audioChunks(config) else emptyFlow() }
        // With no hook, the gated flow is returned without lifecycle reporting.
        val hook = onStreamLifecycle ?: return gated
        // Set in onStart of a collection and read in onCompletion, so the reported duration runs
        // from collection start to completion, cancellation or error.
        var startMs = 0L
        val props = mapOf<String, Any?>("sampleRate" to config.sampleRate, "chunkMillis" to config.chunkMillis)
        return gated
            .onStart {
                startMs = System.currentTimeMillis()
                hook.onStart("audio_chunks", props)
            }.onCompletion { hook.onStop("audio_chunks", props, System.currentTimeMillis() - startMs) }
    }

    override fun transcriptions(config: TranscriptionConfig): Flow<Transcript> {
        // Transcription also requires listening mode to be on, beyond the privacy and capture
        // gates used for raw chunks.
        val gated =
            toggles.state
                .map { state ->
                    !isPrivacyOn(state) &&
                        asBoolDefaultTrue(state[GATE_TOGGLE]) &&
                        asListeningOnDefaultTrue(state[LISTENING_MODE_TOGGLE])
                }.distinctUntilChanged()
                .flatMapLatest { on -> if (on) transport.transcriptions(config) else emptyFlow() }
        val hook = onStreamLifecycle ?: return gated
        var startMs = 0L
        val props =
            mapOf<String, Any?>(
                "language" to config.language,
                "partialResultsEnabled" to config.partial,
            )
        return gated
            .onStart {
                startMs = System.currentTimeMillis()
                hook.onStart("transcription_incremental", props)
            }.onCompletion { hook.onStop("transcription_incremental", props, System.currentTimeMillis() - startMs) }
    }

    override suspend fun speak(
        text: String,
        config: SpeakConfig,
    ): ZennelorResult<Unit, AudioError> {
        // The measured duration covers local synthesis, any playback wait and the transport
        // fallback.
        val startMs = System.currentTimeMillis()
        val result = runSpeak(text, config)
        onStreamLifecycle?.onSpeak(
            outcome = if (result is ZennelorResult.Ok) "completed" else "failed",
            durationMs = System.currentTimeMillis() - startMs,
            charCount = text.length,
            errorCode = (result as? ZennelorResult.Err)?.error?.let { audioErrorCode(it) },
        )
        return result
    }

    // Tries the local synthesizer for the requested voice first; the
    // transport's speak is the fallback.
    private suspend fun runSpeak(
        text: String,
        config: SpeakConfig,
    ): ZennelorResult<Unit, AudioError> {
        // The synthesized PCM is sent straight to the transport's outgoing
        // audio; the transport path is used when no local voice resolves or
        // local synthesis yields nothing.
        localSynthFor(config.voice)?.let { synth ->
            if (speakViaLocalSynth(synth, text, config)) {
                return ZennelorResult.Ok(Unit)
            }
        }
        // Reached when no local synth resolves or local synthesis returns false.
        return transport.speak(text, config)
    }

    // The synthesizer to use when the route resolves to `LOCAL_SYNTH`;
    // `SYSTEM_TTS` (or no synth for the id / not ready) yields null.
    private suspend fun localSynthFor(voiceId: String?): LocalVoiceSynthesizer? =
        when (resolveSpeakRoute(requestedVoice = voiceId, hasVoice = true, localVoiceReady = true)) {
            // The first resolve assumes readiness, so a voice that would never route locally skips
            // the registry lookup and warm-up.
            SpeakRoute.SYSTEM_TTS -> null
            else -> {
                // A voice id unknown to the registry returns null, which sends the speak down the
                // transport path.
                val synth = LocalVoiceRegistry.resolve(voiceId!!) ?: return null
                // Warm-up runs before the second resolve, so the route uses the synthesizer's real
                // readiness after warming.
                synth.warmUp()
                when (resolveSpeakRoute(voiceId, hasVoice = true, localVoiceReady = synth.isReady())) {
                    SpeakRoute.LOCAL_SYNTH -> synth
                    SpeakRoute.SYSTEM_TTS -> null
                }
            }
        }

    // The cancellation token + in-flight synth bookkeeping that
    // `cancelSpeak` flips.
    private val activeLocalSpeak = AtomicReference<LocalSpeak?>(null)

    private class LocalSpeak(
        val synth: LocalVoiceSynthesizer,
    ) {
        // Set by cancelSpeak; read in the chunk callback and after synthesis returns.
        val cancelled = AtomicBoolean(false)
        val emitting = AtomicBoolean(false) // set once a synthesized chunk has arrived
    }

    // Synthesize-and-forward with a per-call cancellation token. Each PCM
    // chunk goes to the transport's outgoing audio; `waitForCompletion`
    // sleeps the playback remainder. Returns false when synthesis yields
    // no duration.
    private suspend fun speakViaLocalSynth(
        synth: LocalVoiceSynthesizer,
        text: String,
        config: SpeakConfig,
    ): Boolean {
        // Publishing replaces any earlier in-flight speak, so cancelSpeak only reaches the latest
        // call.
        val call = LocalSpeak(synth).also { activeLocalSpeak.set(it) }
        try {
            // Gain applied to the synthesized PCM chunk before it is
            // forwarded; skipped at or above 1.0 so full volume passes the
            // bytes through unchanged.
            val gain = config.volume.toFloat()
            val t0 = System.currentTimeMillis()
            val seconds =
                synth.synthesize(text) { pcm: ByteArray, rate: Int ->
                    call.emitting.set(true)
                    if (!call.cancelled.get()) {
                        // Below 1.0 the chunk is scaled; for example, volume 0.5 passes gain 0.5
                        // to scalePcm16Gain, while 1.0 or more forwards the original bytes.
                        transport.sendOutgoingAudioChunk(rate, if (gain >= 1.0f) pcm else pcm.scalePcm16Gain(gain))
                    }
                }
            // A cancelled call reports success so runSpeak does not start the transport speak
            // after cancellation.
            if (call.cancelled.get()) return true
            // A null duration means synthesis produced nothing usable, so false triggers the
            // transport fallback.
            if (seconds != null) {
                if (!config.waitForCompletion) return true
                // The remainder is computed from the synthesized length and the elapsed time; only
                // a positive result causes a delay.
                speakPlaybackRemainderMs(seconds, System.currentTimeMillis() - t0)
                    .takeIf { it > 0L }
                    ?.let { delay(it) }
                return true
            }
            return false
        } finally {
            // compareAndSet clears the slot only if it still holds this call, so a newer speak
            // that replaced it stays cancellable.
            activeLocalSpeak.compareAndSet(call, null)
        }
    }

    override suspend fun cancelSpeak() {
        val call = activeLocalSpeak.get()
        // Before any chunk arrives, only the flag is set; synthesis keeps running but its chunks
        // are dropped by the callback.
        if (call != null) {
            // Flag the local speak; stop synthesis and outgoing audio only
            // once chunks have started arriving.
            call.cancelled.set(true)
            if (call.emitting.get()) {
                call.synth.cancel()
                transport.cancelOutgoingAudio()
            }
        }
        // Always called, so a speak that went through the transport path is cancelled too.
        transport.cancelSpeak()
    }

    override suspend fun earcon(
        sound: EarconSound,
        volume: Double,
    ) {
        // The Double volume is narrowed to Float for the transport.
        transport.earcon(sound, volume.toFloat())
    }

    private fun resolveAudioGate(): String? {
        // Reads the toggle snapshot and passes the raw JSON text of each toggle, or null when
        // absent; a non-null result is the refusal reason.
        val state = toggles.state.value
        return resolveAudioGate(
            privacyMode = state[PRIVACY_MODE_TOGGLE]?.toString(),
            audioCaptureEnabled = state[GATE_TOGGLE]?.toString(),
        )
    }

    companion object {
        private const val GATE_TOGGLE = "audio_capture_enabled"
        private const val LISTENING_MODE_TOGGLE = "listening_mode"

        // Privacy counts as on only when the toggle is explicitly true;
        // `audio_capture_enabled` and `listening_mode` default to true when
        // absent.
        private const val PRIVACY_MODE_TOGGLE = "privacy_mode"
        /**
         * JsonElement.toString gives JSON text, so a JSON string value keeps its quotes when
         * handed to the toggle parsers.
         */
        private fun asBoolDefaultTrue(value: JsonElement?): Boolean = toggleBoolDefaultTrue(value?.toString())
        private fun asListeningOnDefaultTrue(value: JsonElement?): Boolean =
            listeningOnDefaultTrue(value?.toString())
        /**
         * Only an explicitly true privacy_mode closes the gate; absent or other values leave
         * privacy off.
         */
        private fun isPrivacyOn(state: Map<String, JsonElement>): Boolean =
            toggleExplicitlyTrue(state[PRIVACY_MODE_TOGGLE]?.toString())
    }
}
