package com.zennelor.glasses.example

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Starts the example app under Robolectric, plays the user saying the phrase into the phone's
 * speech recognizer, and prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class RunExample {
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun runsTheExample() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        waitFor { activity.log.any { it.startsWith("listening") } }

        waitFor { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("take a picture"))
        }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        waitFor { activity.log.any { it.startsWith("phrase heard") } }

        println(activity.log.joinToString("\n", prefix = "--- example run ---\n"))
        assertTrue(activity.log.toString(), activity.log.any { it.startsWith("phrase heard") })
    }
}
