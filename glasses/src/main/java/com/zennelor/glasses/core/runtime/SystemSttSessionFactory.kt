/*
 * Builds platform-backed recognition sessions. It checks that a recognition service exists,
 * prepares a free-form intent from the config, and pairs that intent with a listener adapting the
 * caller's callbacks.
 */
package com.zennelor.glasses.core.runtime

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import com.zennelor.glasses.core.TranscriptionConfig

class SystemSttSessionFactory(
    private val context: Context,
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) : SttSessionFactory {
    override fun makeSession(
        config: TranscriptionConfig,
        onPartial: (String, Double) -> Unit,
        onFinal: (String, Long, Long, Double) -> Unit,
        onError: (Throwable) -> Unit
    ): SttSession? {
        // Without a recognition service, the error callback fires at once and null is returned, so
        // callers get both signals.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            onError(SttError.RecognizerUnavailable)
            return null
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, config.language)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, config.partial)
        }
        val listener = SystemSttListener(onPartial, onFinal, onError)
        // The session only holds the intent and listener; no recognizer exists until start is
        // called.
        return SystemSttSession(context, intent, listener, mainHandler)
    }
}
