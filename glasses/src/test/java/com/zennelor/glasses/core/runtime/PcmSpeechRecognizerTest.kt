/*
 * Checks that PcmSpeechRecognizer passes the language and audio format to the platform recognizer
 * in its intent, and streams fed PCM through the audio-source pipe. It also checks that results
 * become transcripts and errors, and that stop closes the pipe and destroys the recognizer. The
 * test plays the recognizer's side by reading the pipe on its own thread.
 */
package com.zennelor.glasses.core.runtime

import android.os.ParcelFileDescriptor
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptionConfig
import com.zennelor.glasses.core.waitUntil
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class PcmSpeechRecognizerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun fedPcmReachesTheRecognizersAudioSourceAndResultsComeBack() {
        installRecognitionService()
        val transcripts = CopyOnWriteArrayList<Transcript>()
        val errors = CopyOnWriteArrayList<Throwable>()
        val pcm = PcmSpeechRecognizer(app, 16_000)
        pcm.start(TranscriptionConfig("en-GB", partial = false), { transcripts += it }, { errors += it })
        // Five 640-byte chunks, each with its own byte pattern, so a lost, repeated or reordered
        // chunk would change the bytes read.
        val chunks = (1..5).map { n -> ByteArray(640) { (it * n).toByte() } }
        // These chunks are fed before the recognizer is seen to start, and they still reach the
        // pipe.
        chunks.forEach(pcm::feed)

        waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null }
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()!!
        val intent = shadowOf(recognizer).lastRecognizerIntent
        assertEquals("en-GB", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(16_000, intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0))
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 0))

        // The recognizer's side: read the audio source pipe to its end.
        @Suppress("DEPRECATION")
        val source = intent.getParcelableExtra<ParcelFileDescriptor>(RecognizerIntent.EXTRA_AUDIO_SOURCE)!!
        val heard = ByteArrayOutputStream()
        // copyTo runs until end of stream, which comes only once stop closes the writing side.
        val reader = thread { ParcelFileDescriptor.AutoCloseInputStream(source).use { it.copyTo(heard) } }

        // Partials are dropped when the config asks for none; quiet ends are not errors.
        shadowOf(recognizer).triggerOnPartialResults(results("hel"))
        shadowOf(recognizer).triggerOnResults(results("hello"))
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_AUDIO)
        // A result with no confidence scores yields a confidence of 0.0.
        assertEquals(listOf<Transcript>(Transcript.Final("hello", 0.0, null, null)), transcripts.toList())
        assertEquals(listOf("speech recogniser error ${SpeechRecognizer.ERROR_AUDIO}"), errors.map { it.message })

        // Stopping only after all 3,200 bytes have been read keeps the byte check from racing
        // stop.
        waitUntil { heard.size() == chunks.sumOf { it.size } }
        pcm.stop()
        reader.join(5_000)
        assertArrayEquals(chunks.reduce(ByteArray::plus), heard.toByteArray())
        // Stop also ends with the recognizer destroyed.
        waitUntil { shadowOf(recognizer).isDestroyed }
        assertTrue(!reader.isAlive)
    }
}
