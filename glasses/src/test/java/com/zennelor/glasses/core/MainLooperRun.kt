package com.zennelor.glasses.core

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Runs [block] off the main thread while the test thread (Robolectric's main thread) keeps the main
 * looper turning, so SDK code that hops to Dispatchers.Main makes progress.
 */
fun <T> mainLooperRun(timeoutMs: Long = 15_000, block: suspend CoroutineScope.() -> T): T {
    val deferred = CoroutineScope(Dispatchers.Default).async(block = block)
    val end = System.currentTimeMillis() + timeoutMs
    while (!deferred.isCompleted) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    @Suppress("OPT_IN_USAGE")
    return deferred.getCompleted()
}

/** Turns the main looper until [done] holds. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Gives the phone a speech recognition service, as a real phone has, so SpeechRecognizer runs. */
fun installSpeechRecognizer(context: Context) {
    val pm = shadowOf(context.packageManager)
    val service = ComponentName("com.example.recognizer", "com.example.recognizer.Service")
    pm.addServiceIfNotPresent(service)
    pm.addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
}

/** The user says [text] to the newest listening recognizer other than [after]; returns it. */
fun hear(text: String, after: SpeechRecognizer? = null): SpeechRecognizer {
    var heard: SpeechRecognizer? = null
    waitUntil {
        heard = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        heard.let { it != null && it !== after && !shadowOf(it).isDestroyed && shadowOf(it).lastRecognizerIntent != null }
    }
    val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
    shadowOf(heard).triggerOnResults(results)
    shadowOf(Looper.getMainLooper()).idle()
    return heard!!
}
