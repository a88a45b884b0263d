/*
 * Wraps one platform SpeechRecognizer, creating it lazily on start and releasing it on cancel.
 * Every recognizer call is run on the main thread.
 */
package com.zennelor.glasses.core.runtime

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

internal class SystemSttSession(
    private val context: Context,
    private val intent: Intent,
    private val listener: RecognitionListener,
    private val mainHandler: Handler
) : SttSession {

    private var recognizer: SpeechRecognizer? = null

    override fun start() = onMain {
        // Repeated starts reuse the existing recognizer; after cancel it is null, so a new one is
        // created with the same listener.
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        r.startListening(intent)
    }

    override fun cancel() = onMain {
        recognizer?.cancel()
        recognizer?.destroy()
        recognizer = null
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
