/*
 * Registers a recognition service and grants the microphone so the phone's speech recognizer can
 * be used, then builds the activity. It waits until the example reports it is listening and a
 * recognizer has started. It then feeds "take a picture" as a recognition result and asserts that
 * the phrase callback logged it.
 */
package com.zennelor.glasses.example

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Starts the example app under Robolectric, plays the user saying the phrase into the phone's
 * speech recognizer, and prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleAppTest {
    /**
     * Polls for up to 10 seconds and idles the main looper on each round so that Main-dispatched
     * coroutines and posted callbacks run. On timeout it returns without failing, which leaves the
     * final assertion to report the failure.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun runsTheExample() {
        // The phone has a speech recognizer and the user granted the microphone.
        val app = RuntimeEnvironment.getApplication()
        // Registers a service that answers RecognitionService.SERVICE_INTERFACE, so the package
        // manager reports a speech recognizer on the phone.
        val recognizer = ComponentName("com.example.recognizer", "com.example.recognizer.Service")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        waitFor { activity.log.any { it.startsWith("listening") } }

        // Results are delivered to the latest recognizer, and only after it has received a start
        // intent, so triggering them earlier would be lost.
        waitFor {
            val latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            latest != null && shadowOf(latest).lastRecognizerIntent != null
        }
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("take a picture"))
        }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        waitFor { activity.log.any { it.startsWith("phrase heard") } }

        // The assertion message also carries the full log, so a failure shows which steps ran.
        println(activity.log.joinToString("\n", prefix = "--- example run ---\n"))
        assertTrue(activity.log.toString(), activity.log.any { it.startsWith("phrase heard") })
    }
}
