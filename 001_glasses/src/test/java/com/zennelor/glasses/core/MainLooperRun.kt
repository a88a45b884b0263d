package com.zennelor.glasses.core

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Looper
import android.speech.RecognitionService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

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
