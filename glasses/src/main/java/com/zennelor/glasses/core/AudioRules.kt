package com.zennelor.glasses.core

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/*
 * Rules of the audio client: error codes, outgoing-PCM checks, where a speak request is voiced,
 * gain on synthesized PCM and the playback wait after it.
 */

/** Stable snake_case code of an audio error; a platform error keeps its own code. */
fun audioErrorCode(error: AudioError): String =
    when (error) {
        AudioError.NotConnected -> "not_connected"
        AudioError.PermissionDenied -> "permission_denied"
        AudioError.CoexistenceBlocked -> "coexistence_blocked"
        is AudioError.DisabledByUser -> "disabled_by_user"
        is AudioError.PlatformError -> error.code
    }

/** Sample rates the glasses speaker path accepts for outgoing 16-bit mono PCM. */
internal val OUTGOING_AUDIO_SAMPLE_RATES: Set<Int> = setOf(8_000, 16_000, 22_050, 24_000, 32_000, 44_100, 48_000)

/** Null when PCM at [sampleRate] can be sent; otherwise the error to return to the app. */
fun validateOutgoingAudio(sampleRate: Int): AudioError? =
    if (sampleRate in OUTGOING_AUDIO_SAMPLE_RATES) {
        null
    } else {
        AudioError.PlatformError(
            "unsupported_sample_rate",
            "outgoing audio must be 16-bit mono PCM at one of " +
                "${OUTGOING_AUDIO_SAMPLE_RATES.sorted().joinToString()} Hz; got $sampleRate Hz",
        )
    }

/**
 * A speak request goes to the on-device synthesizer only when it names a voice
 * ([requestedVoice]), a synthesizer exists for it ([hasVoice]) and that synthesizer is ready
 * ([localVoiceReady]); anything else is voiced by the system TTS.
 */
fun resolveSpeakRoute(requestedVoice: String?, hasVoice: Boolean, localVoiceReady: Boolean): SpeakRoute =
    if (!requestedVoice.isNullOrBlank() && hasVoice && localVoiceReady) SpeakRoute.LOCAL_SYNTH else SpeakRoute.SYSTEM_TTS

/**
 * A copy of little-endian 16-bit PCM with every sample multiplied by [gain] and clamped to the
 * 16-bit range. A trailing odd byte is copied as it is.
 */
fun ByteArray.scalePcm16Gain(gain: Float): ByteArray {
    val out = copyOf()
    var i = 0
    while (i + 1 < size) {
        val sample = ((this[i + 1].toInt() shl 8) or (this[i].toInt() and 0xFF)).toShort().toInt()
        val scaled = (sample * gain).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        out[i] = (scaled and 0xFF).toByte()
        out[i + 1] = (scaled shr 8).toByte()
        i += 2
    }
    return out
}

/**
 * How long playback still runs after synthesis returned: the audio's length minus the time
 * already spent, never below zero.
 */
fun speakPlaybackRemainderMs(audioSeconds: Double, elapsedMs: Long): Long =
    ((audioSeconds * 1000.0).roundToLong() - elapsedMs).coerceAtLeast(0L)
