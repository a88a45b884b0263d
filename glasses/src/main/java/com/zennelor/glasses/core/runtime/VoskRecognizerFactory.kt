/*
 * Produces WakeRecognizer instances backed by Vosk. It first ensures a model is available through
 * ModelStore, then builds a recognizer at the requested sample rate and wraps it behind the
 * interface.
 */
package com.zennelor.glasses.core.runtime

import android.content.Context
import android.util.Log

import okhttp3.OkHttpClient

import org.vosk.Recognizer

class VoskRecognizerFactory(
    private val context: Context,
    private val modelUrl: String = DEFAULT_MODEL_URL,
    private val http: OkHttpClient = OkHttpClient()
) : WakeRecognizerFactory {

    override suspend fun create(sampleRate: Float): WakeRecognizer? {
        // A null model ends creation with null, as does any exception from the Recognizer
        // constructor, which is only logged.
        val model = ModelStore.ensure(context, modelUrl, http) ?: return null
        return runCatching { VoskRecognizerImpl(Recognizer(model, sampleRate)) }
            .onFailure { Log.w("Zennelor", "vosk: recognizer create failed: ${it.message}") }
            .getOrNull()
    }

    private class VoskRecognizerImpl(private val rec: Recognizer) : WakeRecognizer {
        override fun acceptWaveform(samples: ByteArray, length: Int): Boolean =
            rec.acceptWaveForm(samples, length)

        override fun partialResult(): String = rec.partialResult

        override fun result(): String = rec.result

        override fun close() {
            // Failures while closing are swallowed, so close never throws.
            runCatching { rec.close() }
        }
    }

    companion object {
        const val DEFAULT_MODEL_URL =
            "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip"
    }
}
