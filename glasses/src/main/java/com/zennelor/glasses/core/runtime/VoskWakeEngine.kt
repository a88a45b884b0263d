/*
 * Runs a wake-listening session that turns shared mic audio into transcripts. `start` stores the
 * callbacks, then launches a session that creates a recognizer and takes a shared mic lease. From
 * then on, `onBuffer` feeds each mic buffer to the recognizer and passes parsed Final or Partial
 * text to `onTranscript`. `invalidate` marks the engine stopped and releases the lease and
 * recognizer on the scope. Every mutable field is read and written under `lock`.
 */
package com.zennelor.glasses.core.runtime

import android.util.Log
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptionConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The always-on wake listener: feeds shared mic audio (acquired via [MicInputSubscribing.acquireShared]) to a
 * [WakeRecognizer] and reports the heard text as Partial/Final transcripts. It never raises a wake itself;
 * the transcript it produces is data for the caller to match, never an instruction.
 */
class VoskWakeEngine(
    private val arbiter: MicInputSubscribing,
    private val recognizerFactory: WakeRecognizerFactory,
    private val eventLogger: com.zennelor.glasses.core.EventLogger? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * SupervisorJob keeps a failing session or log coroutine from cancelling the scope's other
     * children.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val lock = Any()

    private var recognizer: WakeRecognizer? = null
    private var lease: MicLease? = null
    private var session: Job? = null
    /**
     * Set by `invalidate` and cleared by `start`; while true, buffers are ignored and a pending
     * session abandons.
     */
    private var stopped = false
    private var emitPartials = false
    private var onTranscript: ((Transcript) -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null

    fun start(
        config: TranscriptionConfig,
        onTranscript: (Transcript) -> Unit,
        onError: (Throwable) -> Unit,
    ): SttEngineHandle {
        synchronized(lock) {
            this.onTranscript = onTranscript
            this.onError = onError
            emitPartials = config.partial
            stopped = false
        }
        // LAZY start lets `session` be assigned before the body runs, because `startSession`
        // compares its own Job against `session`.
        val job = scope.launch(start = CoroutineStart.LAZY) { startSession() }
        synchronized(lock) { session = job }
        job.start()
        return SttEngineHandle { invalidate() }
    }

    private suspend fun startSession() {
        // Used to tell whether a later `start` has replaced this session.
        val self = currentCoroutineContext()[Job]
        val recognizer = recognizerFactory.create(SAMPLE_RATE)
        if (recognizer == null) {
            onError?.invoke(SttError.RecognizerUnavailable)
            return
        }
        synchronized(lock) {
            // Stop or restart may happen during the suspending `create`; the unused recognizer is
            // then closed here instead of being published.
            if (stopped || session !== self) { recognizer.close(); return }
            this.recognizer = recognizer
        }

        val handler = MicResourceArbiter.BufferHandler { samples, _, _ -> onBuffer(samples) }
        val acquired = arbiter.acquireShared(handler)
        if (acquired == null) {
            // Clears the field only if it still holds this session's recognizer, so a newer
            // session's recognizer is left alone.
            synchronized(lock) { if (this.recognizer === recognizer) this.recognizer = null }
            recognizer.close()
            onError?.invoke(SttError.AudioInputUnavailable)
            return
        }

        // Checked again after acquiring, since `invalidate` may have run meanwhile and seen a null
        // lease; this path then releases the lease itself.
        val abandon = synchronized(lock) {
            if (stopped || session !== self) true else { lease = acquired; false }
        }
        if (abandon) { acquired.release(); recognizer.close(); return }
        // The recognizer is loaded and the mic lease is held: the always-listening path is live.
        emitFront("vosk: wake engine listening (model loaded, mic lease acquired)")
    }

    // Feeds one mic buffer to the recognizer under `lock`; the callbacks run outside it.
    private fun onBuffer(samples: ByteArray) {
        if (samples.isEmpty()) return
        var emitted: Transcript? = null
        var finalText: String? = null
        synchronized(lock) {
            if (stopped) return
            val rec = recognizer ?: return
            diagBufCount += 1
            // A true result selects the `result()`/"text" branch; otherwise
            // `partialResult()`/"partial" is read.
            val isFinal = rec.acceptWaveform(samples, samples.size)
            val text: String?
            if (isFinal) {
                text = textOf(rec.result(), "text")
                finalText = text
                // Finals carry a fixed confidence of 1.0; blank text yields null and emits
                // nothing.
                if (text != null) emitted = Transcript.Final(text, 1.0, null, null)
            } else {
                text = textOf(rec.partialResult(), "partial")
                // Logs every 50th buffer (50, 100, …) plus any buffer with partial text, only when
                // verbose logging is enabled.
                if (Log.isLoggable(DIAG_TAG, Log.VERBOSE) && (diagBufCount % 50L == 0L || text != null)) {
                    Log.v(DIAG_TAG, "buf#$diagBufCount rms=" + "%.4f".format(rms(samples)) + " partial='${text ?: ""}'")
                }
                if (emitPartials && text != null) emitted = Transcript.Partial(text, 0.0)
            }
        }
        finalText?.let { emitFront("vosk: FINAL '$it'") }
        // Logging and the callback run after the lock is released, so a slow callback does not
        // delay other buffers or `invalidate`.
        emitted?.let { onTranscript?.invoke(it) }
    }

    // Reports a message to the event logger, if any, as an INFO log event.
    private fun emitFront(message: String) {
        val logger = eventLogger ?: return
        // Launched so the suspending emit does not block the mic buffer thread.
        scope.launch { logger.emit(com.zennelor.glasses.core.RuntimeEvent.Log(com.zennelor.glasses.core.LogLevel.INFO, message)) }
    }

    // Buffer counter for the verbose signal diagnostic.
    private var diagBufCount = 0L
    // RMS energy of raw 16-bit little-endian PCM; ~0.0 for silence/zeros, rises with audio.
    private fun rms(samples: ByteArray): Double {
        if (samples.size < 2) return 0.0
        var sum = 0.0; var n = 0
        var i = 0
        while (i + 1 < samples.size) {
            // Low byte masked, high byte signed; e.g. bytes 0x00, 0x40 give 16384, so 0.5.
            val s = ((samples[i].toInt() and 0xFF) or (samples[i + 1].toInt() shl 8)).toShort().toDouble() / 32768.0
            sum += s * s; n++; i += 2
        }
        // A trailing odd byte is skipped.
        return if (n == 0) 0.0 else kotlin.math.sqrt(sum / n)
    }

    fun invalidate() {
        var l: MicLease? = null
        var r: WakeRecognizer? = null
        synchronized(lock) {
            // Later calls return immediately.
            if (stopped) return
            stopped = true
            l = lease; r = recognizer
            lease = null; recognizer = null
        }
        scope.launch {
            runCatching { l?.release() }
            // `close` runs under the lock so it cannot overlap an `acceptWaveform` call. Each step
            // is wrapped separately, so a failing release still lets `close` run.
            synchronized(lock) { runCatching { r?.close() } }
        }
    }

    /**
     * Example: `{"text":"  hey "}` gives "hey". Malformed JSON, a missing or JSON-null key, or
     * blank text gives null.
     */
    private fun textOf(json: String, key: String): String? = runCatching {
        Json.parseToJsonElement(json).jsonObject[key]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    companion object {
        private const val DIAG_TAG = "ZennelorVoskDiag"
        const val SAMPLE_RATE = 16_000f
    }
}
