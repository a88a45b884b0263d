/*
 * Runs the public SDK facade on the phone-audio transport under Robolectric, one feature per test.
 * Setup grants the mic, installs a recognition service, feeds the shadow mic a generated 440 Hz
 * sine and creates a fresh instance; teardown shuts that instance down and removes the mic source.
 * Most tests connect first and then drive recording, transcription, speech, tones or PCM playback,
 * checking both the results and the shadow state. The last tests cover the refusals for camera and
 * display and the automatic transport choice.
 */
package com.zennelor.glasses.core

import android.content.pm.ApplicationInfo
import android.media.AudioTrack
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.zennelor.glasses.brilliant.ZennelorBrilliant
import com.zennelor.glasses.htc.ZennelorHtc
import com.zennelor.glasses.meta.ZennelorMeta
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

/** The SDK as an app creates it on the phone-audio transport: one test a job. */
@RunWith(RobolectricTestRunner::class)
class SystemAudioGlassesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var g: ZennelorGlasses
    // When set, the mic answers in real time (16 kHz, 2 bytes a sample), as a phone's does.
    private var realTimeMic = false

    @Before
    fun create() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        installSpeechRecognizer(app)
        // The phone mic hears a 440 Hz tone.
        var n = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Each sample is written as 16-bit little-endian, low byte first, with an
                // amplitude of 8,000.
                for (i in 0 until sizeInBytes / 2) {
                    val s = (sin(2 * PI * 440 * n++ / 16_000) * 8_000).toInt()
                    audioData[offsetInBytes + 2 * i] = s.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
                }
                // Sleeping sizeInBytes / 32 ms paces reads at 32,000 bytes a second; e.g. a
                // 3,200-byte read sleeps 100 ms.
                if (realTimeMic) Thread.sleep(sizeInBytes / 32L)
                // Clearing the lowest bit reports an even count, so a read never ends in half a
                // sample: a 3,201-byte request reports 3,200.
                return sizeInBytes and 1.inv()
            }
        })
        g = ZennelorGlasses.create(ZennelorConfig(applicationContext = app, transport = TransportChoice.SystemAudio))
    }

    @After
    fun shutdown() {
        mainLooperRun { g.shutdown() }
        ShadowAudioRecord.clearSource()
    }

    private fun <S, F> ZennelorResult<S, F>.ok(): S = (this as? ZennelorResult.Ok)?.value
        ?: throw AssertionError("expected Ok, got $this")

    private fun <S, F> ZennelorResult<S, F>.err(): F = (this as? ZennelorResult.Err)?.error
        ?: throw AssertionError("expected Err, got $this")

    /**
     * connect must return Ok(Unit); the Active state may still arrive later, so tests wait for it
     * separately.
     */
    private fun connect() {
        assertEquals(ZennelorResult.Ok(Unit), mainLooperRun { g.connection.connect() })
    }

    @Test
    fun connectReachesActiveOnPhoneAudio() {
        // The explicit SystemAudio choice shows in transportChosen before any connect.
        assertEquals(TransportChosen.SYSTEM_AUDIO, g.transportChosen)
        connect()
        waitUntil { g.connection.state.value is GlassesState.Active }
        val active = (g.connection.state.value as GlassesState.Active).state as ActiveState.Connected
        assertEquals("system_audio", active.device.id)
        // Phone audio has no vendor device session, so there is no camera.
        assertEquals(CameraStatus.BROKEN, active.camera)
        assertTrue(g.capabilities.microphone)
        // Disconnecting reports UserRequested as its cause, and a second connect on the same
        // instance must reach Active again.
        mainLooperRun { g.connection.disconnect() }
        waitUntil { g.connection.state.value == GlassesState.Disconnected(DisconnectCause.UserRequested) }
        connect()
        waitUntil { g.connection.state.value is GlassesState.Active }
    }

    @Test
    fun recordAudioReturnsAWavRecordingWithItsTranscript() {
        connect()
        realTimeMic = true
        val before = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val started = System.currentTimeMillis()
        // The recording runs on Default so the test thread stays free to turn the main looper
        // inside hear and waitUntil.
        val recording = CoroutineScope(Dispatchers.Default).async {
            g.audio.recordDiscrete(AudioRecordConfig(maxDurationSeconds = 1))
        }
        // The first sentence is final while the second runs past the recording's end.
        hear("note to self", after = before)
        // 1,300 ms of wall time is past the 1,000 ms cap, so the assertion below shows that a
        // final heard after the cap still joins the transcript.
        waitUntil { System.currentTimeMillis() - started > 1_300 }
        hear("and buy milk", after = before)
        waitUntil { recording.isCompleted }
        @Suppress("OPT_IN_USAGE")
        val rec = recording.getCompleted().ok()
        assertEquals("note to self and buy milk", rec.transcript)
        // The duration is exactly the one-second cap, and the file holds 1 s × 16 kHz × 2 bytes =
        // 32,000 bytes of PCM plus a 44-byte WAV header.
        assertEquals(1_000L, rec.audioDurationMs)
        assertEquals(44L + 16_000 * 2, File(rec.rawAudioUri!!).length())
    }

    @Test
    fun recordAudioWithoutTheMicGrantIsRefused() {
        connect()
        // The grant is revoked after connecting, so the refusal comes from the record call itself,
        // as PermissionDenied.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        val error = mainLooperRun { g.audio.recordDiscrete(AudioRecordConfig(maxDurationSeconds = 1)) }.err()
        assertEquals(AudioError.PermissionDenied, error)
    }

    @Test
    fun transcriptionsStreamFromTheSpeechRecognizerSharingOneSession() {
        connect()
        // Two collectors start on Default before any speech, both asking for final transcripts
        // only.
        val first = CoroutineScope(Dispatchers.Default).async {
            g.audio.transcriptions(TranscriptionConfig(partial = false)).first()
        }
        val two = CoroutineScope(Dispatchers.Default).async {
            g.audio.transcriptions(TranscriptionConfig(partial = false)).take(2).toList()
        }
        // Both streams receive this final; the first then completes and stops collecting.
        hear("hello glasses")
        waitUntil { first.isCompleted }
        @Suppress("OPT_IN_USAGE")
        assertEquals("hello glasses", (first.getCompleted() as Transcript.Final).text)
        // The second collector still listens after the first one stopped its stream.
        hear("and goodbye")
        waitUntil { two.isCompleted }
        @Suppress("OPT_IN_USAGE")
        assertEquals(listOf("hello glasses", "and goodbye"), two.getCompleted().map { (it as Transcript.Final).text })
        // With no stream left the recognizer is released.
        waitUntil { shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed }
    }

    @Test
    fun speakCompletesWhenTheUtteranceEndsOrIsCancelled() {
        connect()
        // speak suspends until the engine reports back, so it runs on Default while the test
        // drives the shadow engine.
        val spoken = CoroutineScope(Dispatchers.Default).async { g.audio.speak("hello") }
        // The shadow engine never binds a service: the test answers its initialisation.
        waitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil { spoken.isCompleted }
        @Suppress("OPT_IN_USAGE")
        spoken.getCompleted().ok()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("hello", tts.lastSpokenText)

        // Cancelled before the engine reports the end (the main looper is not turned meanwhile).
        val cancelled = CoroutineScope(Dispatchers.Default).async { g.audio.speak("a long story") }
        val end = System.currentTimeMillis() + 5_000
        // The loop polls without idling the looper, so the engine's completion cannot be delivered
        // before the cancel; it ends once the second text reaches the engine.
        while (tts.spokenTextList.size < 2 && System.currentTimeMillis() < end) Thread.sleep(5)
        // cancelSpeak answers the pending speak with a PlatformError whose code is
        // speak_cancelled.
        runBlocking { g.audio.cancelSpeak() }
        waitUntil { cancelled.isCompleted }
        @Suppress("OPT_IN_USAGE")
        assertEquals("speak_cancelled", (cancelled.getCompleted().err() as AudioError.PlatformError).code)
    }

    @Test
    fun earconPlaysATone() {
        connect()
        mainLooperRun { g.audio.earcon(EarconSound.CONFIRMATION) }
        // CONFIRMATION is played as the ACK tone; only the most recently played tone is checked.
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().last().type())
    }

    @Test
    fun outgoingPcmPlaysAndFlushes() {
        connect()
        val written = CopyOnWriteArrayList<Int>()
        var track: AudioTrack? = null
        // The listener keeps the track and the size of each write, because the bytes may arrive in
        // several writes.
        ShadowAudioTrack.addAudioDataListener { t, data, _ -> track = t; written.add(data.size) }
        // sendAudio returns Ok once called; the wait then requires all 3,200 bytes to reach the
        // track.
        mainLooperRun { g.audio.sendAudio(ByteArray(3_200), 16_000) }.ok()
        waitUntil { written.sum() == 3_200 }
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track!!.playState)
        // stopAudio leaves the track paused, not stopped, as the wait for PLAYSTATE_PAUSED checks.
        mainLooperRun { g.audio.stopAudio() }
        waitUntil { track!!.playState == AudioTrack.PLAYSTATE_PAUSED }
    }

    @Test
    fun photoVideoAndDisplayAreRefusedWithThePhoneAudioReason() {
        connect()
        val photo = mainLooperRun { g.camera.capturePhoto() }.err()
        // Camera calls fail with the system_audio_no_camera code and a message that starts with
        // the name of the refused call.
        assertEquals("system_audio_no_camera", (photo as CaptureError.PlatformError).code)
        assertTrue(photo.message, photo.message.startsWith("capturePhoto is not available on the system-audio transport"))
        val video = mainLooperRun { g.camera.captureVideo() }.err()
        assertEquals("system_audio_no_camera", (video as CaptureError.PlatformError).code)
        // The display is reported unavailable both on the display facade and in capabilities.
        assertFalse(g.display.isAvailable)
        assertFalse(g.capabilities.display)
    }

    @Test
    fun autoWithAContextInAReleaseAppPicksPhoneAudio() {
        // Clears the debuggable flag so the automatic choice treats the app as a release build.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        // No vendor module claims a device (another test may have registered them in this JVM).
        ZennelorBrilliant.unregister()
        ZennelorHtc.unregister()
        ZennelorMeta.unregister()
        // No transport is given, so the choice is automatic: with no vendor registered it falls
        // back to phone audio, and selectionSource records that it was a fallback.
        val auto = ZennelorGlasses.create(ZennelorConfig(applicationContext = app))
        // The finally block restores the vendors even when an assertion fails, since registrations
        // outlive this test in the JVM.
        try {
            assertEquals(TransportChosen.SYSTEM_AUDIO, auto.transportChosen)
            assertEquals(TransportSelectionSource.FALLBACK_DEFAULT, auto.selectionSource)
        } finally {
            mainLooperRun { auto.shutdown() }
            // Back to what the app's startup registered, for the tests after this one.
            ZennelorBrilliant.register()
            ZennelorHtc.register()
            ZennelorMeta.register()
        }
    }
}
