package com.zennelor.glasses.core.runtime

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptionConfig
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Turns a PCM stream into transcripts via the platform's Android SpeechRecognizer.
 *
 * Mechanism: `RECOGNIZE_SPEECH` declares an `AUDIO_SOURCE` input (API 33+), and
 * this pumps our PCM into the recognizer over the write end of a
 * `ParcelFileDescriptor` pipe.
 *
 * Usage: [start] a session, then [feed] each little-endian PCM_16BIT mono chunk
 * as it arrives; transcripts stream back through the callback.
 */
class PcmSpeechRecognizer(
    private val context: Context,
    private val sampleRate: Int,
) {
    private val main = Handler(Looper.getMainLooper())
    private val running = AtomicBoolean(false)

    private var recognizer: SpeechRecognizer? = null
    private var sink: OutputStream? = null
    private var source: ParcelFileDescriptor? = null

    // Bounded handoff between feed() (any thread) and the single pipe-writer,
    // so the blocking pipe write never stalls the caller. The incoming chunk is
    // dropped on overflow = no backpressure into the feeder.
    private val queue = LinkedBlockingQueue<ByteArray>(QUEUE_DEPTH)
    private var writer: Thread? = null

    /** Whether this device can be handed audio for recognition at all. */
    companion object {
        fun isSupported(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                SpeechRecognizer.isRecognitionAvailable(context)
    }

    fun start(
        config: TranscriptionConfig,
        onTranscript: (Transcript) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // compareAndSet turns a second start into a no-op while a session runs. It also claims the
        // running flag before any setup, so stop() can unwind a partly built session.
        if (!running.compareAndSet(false, true)) return
        // The flag is released before reporting so that a later start is not refused.
        if (!isSupported(context)) {
            running.set(false)
            onError(UnsupportedOperationException("this device cannot be handed audio for recognition"))
            return
        }

        // createPipe can throw. The failure becomes null so it is reported through onError like
        // the other setup failures.
        val pipe = runCatching { ParcelFileDescriptor.createPipe() }.getOrNull()
        if (pipe == null) {
            running.set(false)
            onError(IllegalStateException("could not open an audio pipe"))
            return
        }
        // pipe[0] is the read end and pipe[1] the write end of the pair returned by createPipe.
        val reader = pipe[0]   // handed to the recognizer
        val writeEnd = pipe[1] // we write PCM here
        // AutoCloseOutputStream closes writeEnd with the stream, so closing sink in stop() also
        // gives the recognizer end-of-stream on its read end.
        sink = ParcelFileDescriptor.AutoCloseOutputStream(writeEnd)
        source = reader
        // The writer starts before the recognizer exists, so chunks fed meanwhile are queued. Pipe
        // writes may block until the recognizer starts reading.
        startWriter() // drains the queue into the pipe off the caller's threads

        // SpeechRecognizer is used only from the main thread, so creation, listener setup and
        // startListening all run in this post.
        main.post {
            val rec = runCatching { SpeechRecognizer.createSpeechRecognizer(context) }
                .getOrNull()
            if (rec == null) {
                // stop() releases the flag, writer and pipe opened above before the error is
                // reported.
                stop()
                onError(IllegalStateException("no speech recogniser on this device"))
                return@post
            }
            recognizer = rec
            rec.setRecognitionListener(Listener(config, onTranscript, onError))

            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                )
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, config.language)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, config.partial)
                // The recognizer reads audio from this read end instead of the microphone. The
                // encoding, channel count and rate below must match what feed() receives.
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, reader)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                // For example, 16000 means 32000 bytes of PCM per second of audio, at 2 bytes per
                // mono sample.
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, sampleRate)
            }
            runCatching { rec.startListening(intent) }.onFailure { e ->
                stop()
                onError(e)
            }
        }
    }

    /** Enqueue a chunk of little-endian PCM_16BIT mono for recognition. Non-blocking. */
    fun feed(pcm: ByteArray) {
        // Empty chunks are skipped. Chunks fed before start or after stop are discarded.
        if (!running.get() || pcm.isEmpty()) return
        // offer returns false when 256 chunks are already waiting; that chunk is lost and the
        // caller is not told.
        queue.offer(pcm) // drop on overflow rather than block the feeder
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        // The interrupt wakes the writer from its 200 ms poll, and the cleared running flag ends
        // its loop.
        writer?.interrupt()
        writer = null
        queue.clear()
        runCatching { sink?.close() }
        sink = null
        val src = source
        source = null
        // Recognizer calls go to the main thread like its creation, which lets stop() be called
        // from any thread.
        main.post {
            runCatching { recognizer?.stopListening() }
            runCatching { recognizer?.destroy() }
            recognizer = null
            runCatching { src?.close() }
        }
    }

    // Pull queued chunks and write them to the pipe. This (and only this) thread
    // blocks on pipe backpressure, so callers never do.
    private fun startWriter() {
        val t = Thread({
            while (running.get()) {
                // The timed poll rechecks running at least every 200 ms. An interrupt makes poll
                // throw, which becomes null and leads back to that check.
                val chunk = runCatching { queue.poll(200, TimeUnit.MILLISECONDS) }.getOrNull()
                    ?: continue
                val wrote = runCatching {
                    sink?.write(chunk)
                    sink?.flush()
                }
                // After a failed write the thread exits, and nothing restarts it for this session.
                if (wrote.isFailure) break // write failed — stop pumping
            }
        }, "zennelor-stt-pipe")
        // As a daemon, a still-running writer does not keep the JVM alive.
        t.isDaemon = true
        t.start()
        writer = t
    }

    private inner class Listener(
        private val config: TranscriptionConfig,
        private val onTranscript: (Transcript) -> Unit,
        private val onError: (Throwable) -> Unit,
    ) : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            // Partials are forwarded only when config.partial is set, even if the recognizer sends
            // them.
            if (!config.partial) return
            // No stability score is read from the bundle, so 0.0 is passed.
            first(partialResults)?.let { onTranscript(Transcript.Partial(it, 0.0)) }
        }

        override fun onResults(results: Bundle?) {
            // No confidence or timing is read from the results, so 0.0 and nulls are passed.
            first(results)?.let { onTranscript(Transcript.Final(it, 0.0, null, null)) }
        }

        override fun onError(error: Int) {
            // NO_MATCH / SPEECH_TIMEOUT are ignored; anything else is reported.
            when (error) {
                // These two end a session without a match or without speech and are not reported.
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> Unit
                else -> onError(IllegalStateException("speech recogniser error $error"))
            }
        }

        /**
         * Only the top hypothesis is used. A missing list, empty list or blank text yields null
         * and no transcript.
         */
        private fun first(b: Bundle?): String? =
            b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.takeIf { it.isNotBlank() }
    }
}

/** Bounded queue of undelivered PCM chunks — drops new chunks rather than blocking. */
private const val QUEUE_DEPTH = 256
