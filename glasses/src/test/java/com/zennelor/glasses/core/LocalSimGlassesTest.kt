/*
 * Runs the public SDK facade against the local simulated transport under Robolectric, one feature
 * per test. Each test gets a fresh instance that setup creates and connects with the mic grant and
 * a recognition service in place, and teardown shuts it down. Suspending calls go through
 * mainLooperRun so work sent to the main thread can progress, and speech is injected through the
 * shadow recognizer with hear.
 */
package com.zennelor.glasses.core

import android.os.Bundle
import android.speech.SpeechRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The SDK as an app creates it on the local simulator: one test a job. */
@RunWith(RobolectricTestRunner::class)
class LocalSimGlassesTest {
    private lateinit var g: ZennelorGlasses

    @Before
    fun create() {
        val app = RuntimeEnvironment.getApplication()
        // The grant is given before create, so recording and recognition are allowed from the
        // start.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        installSpeechRecognizer(app)
        g = ZennelorGlasses.create(
            ZennelorConfig(appId = "com.example.app", applicationContext = app, transport = TransportChoice.Simulated.Local),
        )
        // Only the connect call is awaited here; tests that need the Active state wait for it
        // themselves.
        mainLooperRun { g.connection.connect() }
    }

    @After
    fun shutdown() {
        mainLooperRun { g.shutdown() }
    }

    /**
     * Unwraps an Ok or fails with the whole result in the message, so a failing test shows the
     * error it got.
     */
    private fun <S, F> ZennelorResult<S, F>.ok(): S = (this as? ZennelorResult.Ok)?.value
        ?: throw AssertionError("expected Ok, got $this")

    @Test
    fun connectReachesActiveWithDeviceAndCapabilities() {
        waitUntil { g.connection.state.value is GlassesState.Active }
        assertEquals(GlassesDeviceType.RAYBAN_META, g.device.type)
        assertTrue(g.capabilities.camera)
    }

    @Test
    fun cameraCapturesPhotoVideoAndFrames() {
        val photo = mainLooperRun { g.camera.capturePhoto() }.ok()
        assertEquals(1280, photo.width)
        val clip = mainLooperRun { g.camera.captureVideo() }.ok()
        assertTrue(clip.durationMs > 0)
        mainLooperRun { g.camera.stopVideo() }
        val frames = mainLooperRun { g.camera.videoFrames().take(3).toList() }
        assertEquals(3, frames.size)
    }

    @Test
    fun privacyModeRefusesCaptureAndRecording() {
        // The toggle is written synchronously; capture and recording then see privacy_mode and
        // fail with DisabledByUser.
        g.toggles.put("privacy_mode", JsonPrimitive(true))
        assertEquals(JsonPrimitive(true), g.toggles.get("privacy_mode"))
        val photo = mainLooperRun { g.camera.capturePhoto() }
        assertTrue(photo.toString(), (photo as ZennelorResult.Err).error is CaptureError.DisabledByUser)
        val rec = mainLooperRun { g.audio.recordDiscrete() }
        assertTrue(rec.toString(), (rec as ZennelorResult.Err).error is AudioError.DisabledByUser)
        // The toggle change is also recorded as a runtime event carrying the toggle's key.
        val toggled = mainLooperRun { g.runtime.snapshotEvents() }.filterIsInstance<RuntimeEvent.ToggleChanged>()
        assertTrue(toggled.toString(), toggled.any { it.key == "privacy_mode" })
    }

    @Test
    fun audioRecordsChunksSpeaksAndEarcons() {
        assertTrue(mainLooperRun { g.audio.recordDiscrete() }.ok().audioDurationMs > 0)
        assertEquals(2, mainLooperRun { g.audio.audioChunks().take(2).toList() }.size)
        mainLooperRun { g.audio.speak("hello") }.ok()
        mainLooperRun { g.audio.earcon(EarconSound.values().first()) }
    }

    @Test
    fun voicePhraseFiresItsHandlerOnAFinalTranscript() {
        var fired = 0
        // The phrase matches inside a longer final transcript, and the stats then hold a single
        // entry whose fired count is 1.
        g.voice.onPhrase("take a picture") { fired++ }
        hear("please take a picture")
        waitUntil { fired == 1 }
        assertEquals(1L, g.voice.stats.value.values.single().firedCount)
    }

    @Test
    fun pushToTalkJoinsTheFinalTranscripts() {
        // Keeping the recognizer that existed before the session lets hear reach only recognizers
        // the session creates.
        val before = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val session = g.audio.startPushToTalk(CoroutineScope(Dispatchers.Main))
        // The inner hear runs first and returns its recognizer, which the outer call then skips,
        // so the second phrase reaches a different recognizer; the session joins both finals with
        // a space.
        hear("the lights", after = hear("turn on", after = before))
        assertEquals("turn on the lights", mainLooperRun { session.stopAndFlush() })
    }

    @Test
    fun displayShowsAndClearsADslTree() {
        // Only checks that showing and then clearing a tree completes without throwing.
        mainLooperRun {
            g.display.show { column { text("Hello"); button("OK") {} } }
            g.display.clear()
        }
    }

    @Test
    fun telemetryQueuesEvents() {
        // trackEvent is called directly, without mainLooperRun; the test then checks only that
        // consent is on.
        g.telemetry.trackEvent("clicked", mapOf("n" to 1))
        assertTrue(g.telemetry.consent)
    }
}
