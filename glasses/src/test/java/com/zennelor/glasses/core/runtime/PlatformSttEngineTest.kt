/*
 * Checks PlatformSttEngine running sessions from SystemSttSessionFactory. A final result or a
 * no-match ends a session, destroys its recognizer and starts a new one, while any other error is
 * reported once and stops the engine. The tests also cover the case with no service installed, and
 * how SystemSttListener maps recognizer error codes to SttError values. The helpers at the top
 * install a fake recognition service and build result bundles; the PCM recognizer test uses them
 * as well.
 */
package com.zennelor.glasses.core.runtime

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptionConfig
import com.zennelor.glasses.core.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Installs a speech recognition service on the phone, as a recognizer app would. */
internal fun installRecognitionService() {
    val app = RuntimeEnvironment.getApplication()
    val info = ResolveInfo().apply {
        serviceInfo = ServiceInfo().apply { packageName = "com.speech"; name = "com.speech.Service" }
    }
    // Registering a service for the recognition-service intent lets a query for recognition
    // services find one; without it the engine reports the recognizer unavailable.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), info)
}

internal fun results(text: String, confidence: Float? = null) = Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    // Scores are left out when no confidence is given, so each caller can exercise its default.
    confidence?.let { putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(it)) }
}

@RunWith(RobolectricTestRunner::class)
class PlatformSttEngineTest {

    private val app = RuntimeEnvironment.getApplication()
    private val transcripts = CopyOnWriteArrayList<Transcript>()
    private val errors = CopyOnWriteArrayList<Throwable>()

    private fun latest(): SpeechRecognizer? = ShadowSpeechRecognizer.getLatestSpeechRecognizer()

    /** Waits for a recognizer other than [old] that has been started, and returns it. */
    private fun nextListening(old: SpeechRecognizer?): SpeechRecognizer {
        // A recognizer counts as listening once it has received an intent; the identity check
        // skips the previous session's recognizer.
        waitUntil { latest().let { it != null && it !== old && shadowOf(it).lastRecognizerIntent != null } }
        return latest()!!
    }

    @Test
    fun sessionsChainAcrossFinalsAndQuietEndsUntilAnErrorStopsTheEngine() {
        installRecognitionService()
        // Unconfined runs engine work at once, on the calling thread.
        val engine = PlatformSttEngine(SystemSttSessionFactory(app), Dispatchers.Unconfined)
        engine.start(TranscriptionConfig("de-DE", partial = true), { transcripts += it }, { errors += it })

        val first = nextListening(null)
        val intent = shadowOf(first).lastRecognizerIntent
        assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
        shadowOf(first).triggerOnPartialResults(results("hal"))
        shadowOf(first).triggerOnResults(results("hallo", 0.75f))
        // The partial carries a confidence of 0.0, and the final carries the 0.75 that was given.
        assertEquals(
            listOf(Transcript.Partial("hal", 0.0), Transcript.Final("hallo", 0.75, 0, 0)),
            transcripts.toList(),
        )

        // A final ends the session: the recognizer is destroyed and a fresh one listens.
        val second = nextListening(first)
        assertTrue(shadowOf(first).isDestroyed)
        // No match is a quiet end: not reported, the next session starts.
        shadowOf(second).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        val third = nextListening(second)
        shadowOf(third).triggerOnResults(results("weiter"))
        val fourth = nextListening(third)
        // With no score the engine's final carries 0.5, unlike the 0.0 from PcmSpeechRecognizer.
        assertEquals(Transcript.Final("weiter", 0.5, 0, 0), transcripts.last())
        assertTrue(errors.isEmpty())

        // Any other error is reported once and stops the engine: no further session.
        shadowOf(fourth).triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        waitUntil { shadowOf(fourth).isDestroyed }
        // Waiting three restart delays and running pending main-looper work gives any scheduled
        // restart the chance to happen; none does.
        Thread.sleep(3 * PlatformSttEngine.RESTART_DELAY_MS)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(fourth, latest())
        assertEquals(listOf<Throwable>(SttError.NetworkError), errors.toList())
    }

    @Test
    fun withNoRecognitionServiceTheEngineReportsUnavailableOnce() {
        val engine = PlatformSttEngine(SystemSttSessionFactory(app), Dispatchers.Unconfined)
        engine.start(TranscriptionConfig(), { transcripts += it }, { errors += it })
        Thread.sleep(3 * PlatformSttEngine.RESTART_DELAY_MS)
        assertEquals(listOf<Throwable>(SttError.RecognizerUnavailable), errors.toList())
        // Either no recognizer was made, or none was ever started.
        assertTrue(latest() == null || shadowOf(latest()!!).lastRecognizerIntent == null)
    }

    @Test
    fun recognizerErrorCodesMapToSttErrors() {
        val mapped = CopyOnWriteArrayList<Throwable>()
        // Only the error callback is observed; the two result callbacks ignore their input.
        val listener = SystemSttListener({ _, _ -> }, { _, _, _, _ -> }, { mapped += it })
        val codes = mapOf(
            SpeechRecognizer.ERROR_NETWORK to SttError.NetworkError,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT to SttError.NetworkError,
            SpeechRecognizer.ERROR_AUDIO to SttError.AudioInputUnavailable,
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS to SttError.PermissionDenied,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT to SttError.SpeechTimeout,
            SpeechRecognizer.ERROR_NO_MATCH to SttError.NoMatch,
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY to SttError.RecognizerBusy,
            SpeechRecognizer.ERROR_CLIENT to SttError.RecognizerUnavailable,
            SpeechRecognizer.ERROR_SERVER to SttError.RecognizerUnavailable,
        )
        // mapOf keeps insertion order, so errors arrive in the same order as the expected values.
        // The listener passes NoMatch on, even though the engine treats it as a quiet end.
        codes.keys.forEach(listener::onError)
        assertEquals(codes.values.toList(), mapped.toList())
    }
}
