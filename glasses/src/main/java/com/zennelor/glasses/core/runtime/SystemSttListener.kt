/*
 * Adapts the platform recognizer's listener to three plain callbacks. It keeps only the top
 * hypothesis from each result bundle and ignores audio-level and lifecycle events. It also turns
 * integer error codes into SttError singletons.
 */
package com.zennelor.glasses.core.runtime

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

internal class SystemSttListener(
    private val onPartial: (String, Double) -> Unit,
    private val onFinal: (String, Long, Long, Double) -> Unit,
    private val onError: (Throwable) -> Unit
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) = Unit
    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit
    override fun onEvent(eventType: Int, params: Bundle?) = Unit

    override fun onPartialResults(partialResults: Bundle?) {
        val text = partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?: return
        // Partial bundles are not read for scores, so partial confidence is always reported as
        // 0.0.
        onPartial(text, 0.0)
    }

    override fun onResults(results: Bundle?) {
        val text = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?: return
        val scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
        // When the recognizer supplies no confidence array, 0.5 is used; for example, scores
        // [0.82, 0.1] yield 0.82 for the first hypothesis.
        val confidence = scores?.firstOrNull()?.toDouble() ?: 0.5
        // Both timing arguments are passed as 0 because this listener has no timestamps to report.
        onFinal(text, 0, 0, confidence)
    }

    override fun onError(error: Int) {
        // Both network codes collapse into NetworkError, and any code not listed becomes
        // RecognizerUnavailable.
        val mapped = when (error) {
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NETWORK -> SttError.NetworkError
            SpeechRecognizer.ERROR_AUDIO -> SttError.AudioInputUnavailable
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> SttError.PermissionDenied
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> SttError.SpeechTimeout
            SpeechRecognizer.ERROR_NO_MATCH -> SttError.NoMatch
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> SttError.RecognizerBusy
            else -> SttError.RecognizerUnavailable
        }
        onError(mapped)
    }
}
