/*
 * Unit tests for the pure decision functions behind the camera and audio clients, each fed raw
 * toggle text or plain values with no SDK instance. They cover how toggle JSON text is read, which
 * toggle closes a capture gate, the battery-save clamp, the speak route, PCM gain, the playback
 * wait, outgoing-audio validation, and how the declared environment and endpoint hosts are chosen.
 */
package com.zennelor.glasses.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The toggle gates of the camera and audio clients, the battery-save clamp and speak rules. */
class CaptureGatesTest {

    @Test
    fun togglesAndGates() {
        // Raw JSON text as the clients pass it: absent, JSON null, booleans and strings.
        assertTrue(toggleBoolDefaultTrue(null))
        // The JSON null text counts as absent, so the default of true applies.
        assertTrue(toggleBoolDefaultTrue("null"))
        assertTrue(toggleBoolDefaultTrue("true"))
        assertFalse(toggleBoolDefaultTrue("false"))
        // A quoted string is read the same as the bare boolean.
        assertFalse(toggleBoolDefaultTrue("\"false\""))
        assertFalse(toggleExplicitlyTrue(null))
        assertFalse(toggleExplicitlyTrue("false"))
        // Only a value that says true counts here, and an absent value gives false.
        assertTrue(toggleExplicitlyTrue("true"))
        assertTrue(toggleExplicitlyTrue("\"true\""))
        assertTrue(listeningOnDefaultTrue(null))
        // Any listening mode other than "off" keeps listening. Both "off" and false turn it off.
        assertTrue(listeningOnDefaultTrue("\"wake_word\""))
        assertFalse(listeningOnDefaultTrue("\"off\""))
        assertFalse(listeningOnDefaultTrue("false"))

        // Privacy wins over the per-modality switch; defaults leave both gates open.
        assertNull(resolveCameraGate("false", "true"))
        assertNull(resolveCameraGate(null, null))
        assertEquals("privacy_mode", resolveCameraGate("true", "false"))
        assertEquals("camera_streaming_enabled", resolveCameraGate("false", "false"))
        assertNull(resolveAudioGate(privacyMode = "false", audioCaptureEnabled = null))
        assertEquals("privacy_mode", resolveAudioGate(privacyMode = "true", audioCaptureEnabled = "true"))
        assertEquals("audio_capture_enabled", resolveAudioGate(privacyMode = null, audioCaptureEnabled = "false"))
    }

    @Test
    fun batterySaveClamp() {
        assertEquals(BatterySaveClamp(Resolution.HIGH, 30, false), clampForBatterySave(Resolution.HIGH, 30, "false"))
        assertEquals(BatterySaveClamp(Resolution.HIGH, 30, false), clampForBatterySave(Resolution.HIGH, 30, null))
        // With battery save on, a HIGH/30 request is lowered to LOW/15 and reported as clamped.
        assertEquals(BatterySaveClamp(Resolution.LOW, 15, true), clampForBatterySave(Resolution.HIGH, 30, "true"))
        // Already within the limits: nothing changes, so nothing is reported as clamped.
        assertEquals(BatterySaveClamp(Resolution.LOW, 10, false), clampForBatterySave(Resolution.LOW, 10, "true"))
    }

    @Test
    fun speakRouteGainAndPlaybackWait() {
        // The local synth is used only when a voice name is given, hasVoice is true and the local
        // voice is ready. If any of these fails, system TTS is used.
        assertEquals(SpeakRoute.LOCAL_SYNTH, resolveSpeakRoute("af_heart", hasVoice = true, localVoiceReady = true))
        assertEquals(SpeakRoute.SYSTEM_TTS, resolveSpeakRoute(null, hasVoice = true, localVoiceReady = true))
        assertEquals(SpeakRoute.SYSTEM_TTS, resolveSpeakRoute("af_heart", hasVoice = false, localVoiceReady = true))
        assertEquals(SpeakRoute.SYSTEM_TTS, resolveSpeakRoute("af_heart", hasVoice = true, localVoiceReady = false))

        // Little-endian samples 1000 and -20000 and a trailing odd byte; 2x gain clamps the second.
        val pcm = byteArrayOf(0xE8.toByte(), 0x03, 0xE0.toByte(), 0xB1.toByte(), 7)
        val scaled = pcm.scalePcm16Gain(2f)
        // Rebuilds a little-endian sample. The low byte is masked with 0xFF so its sign bit does
        // not spread into the high byte.
        assertEquals(2000, (scaled[1].toInt() shl 8) or (scaled[0].toInt() and 0xFF))
        assertEquals(Short.MIN_VALUE.toInt(), ((scaled[3].toInt() shl 8) or (scaled[2].toInt() and 0xFF)).toShort().toInt())
        // An odd trailing byte is not a whole sample and passes through unchanged.
        assertEquals(7.toByte(), scaled[4])

        // The remainder is the audio length minus the time already played: 2.0 s minus 500 ms
        // gives 1500. With 1.0 s of audio and 1500 ms played, the result floors at 0 instead of
        // going negative.
        assertEquals(1500L, speakPlaybackRemainderMs(2.0, 500L))
        assertEquals(0L, speakPlaybackRemainderMs(1.0, 1500L))
        // A null result means the rate is accepted. 12 345 Hz gives an error whose code is
        // unsupported_sample_rate.
        assertNull(validateOutgoingAudio(16_000))
        assertEquals("unsupported_sample_rate", audioErrorCode(validateOutgoingAudio(12_345)!!))
    }

    @Test
    fun environmentAndHosts() {
        // An UNKNOWN classification keeps the declared environment and records no mismatch.
        val keep = reconcileEnvironment(ZennelorEnvironment.BETA, EnvironmentClassification.UNKNOWN)
        assertEquals(EnvironmentReconciliation(ZennelorEnvironment.BETA, null), keep)
        assertEquals(
            ZennelorEnvironment.PRODUCTION,
            reconcileEnvironment(ZennelorEnvironment.DEVELOPMENT, EnvironmentClassification.LOOKS_PRODUCTION).effective,
        )
        // A debug-looking build forces DEVELOPMENT over a declared PRODUCTION and records why. A
        // beta-looking build keeps PRODUCTION but still records a mismatch.
        val debugBuild = reconcileEnvironment(ZennelorEnvironment.PRODUCTION, EnvironmentClassification.LOOKS_DEVELOPMENT)
        assertEquals(ZennelorEnvironment.DEVELOPMENT, debugBuild.effective)
        assertTrue(debugBuild.mismatchReason != null)
        val sideloaded = reconcileEnvironment(ZennelorEnvironment.PRODUCTION, EnvironmentClassification.LOOKS_BETA)
        assertEquals(ZennelorEnvironment.PRODUCTION, sideloaded.effective)
        assertTrue(sideloaded.mismatchReason != null)

        // Each channel has its own host prefix, and only non-production environments add an
        // environment label.
        assertEquals("telemetry.backend.example", endpointHost(EndpointChannel.TELEMETRY, ZennelorEnvironment.PRODUCTION))
        assertEquals("api.dev.backend.example", endpointHost(EndpointChannel.OPERATIONAL, ZennelorEnvironment.DEVELOPMENT))
        assertEquals("attest.beta.backend.example", endpointHost(EndpointChannel.ATTEST, ZennelorEnvironment.BETA))
    }
}
