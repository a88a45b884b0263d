package com.zennelor.glasses.core.runtime

import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptionConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drive a host speech recognizer as a **continuous** session.
 *
 * Each session decodes one utterance; listening continuously means chaining
 * sessions: when one finishes, start a fresh one. This type owns that loop and
 * presents a single stream of partial / final transcripts to the caller.
 *
 * Recoverable recognizer ends ([SttError.NoMatch], [SttError.SpeechTimeout]) are
 * not surfaced to the caller; they trigger a restart after a ~100 ms debounce so
 * we don't spin in a tight loop.
 */
class PlatformSttEngine(
    private val factory: SttSessionFactory,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later starts
     * and restarts can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private var session: SttSession? = null
    private var pendingConfig: TranscriptionConfig? = null
    private var onTranscript: ((Transcript) -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null
    private var stopped = false
    private var restartJob: Job? = null

    /**
     * Start continuous recognition and forward partials + finals to the
     * callbacks until [SttEngineHandle.close] is called.
     */
    fun start(
        config: TranscriptionConfig,
        onTranscript: (Transcript) -> Unit,
        onError: (Throwable) -> Unit,
    ): SttEngineHandle {
        pendingConfig = config
        this.onTranscript = onTranscript
        this.onError = onError
        stopped = false
        // The session is created on the dispatcher, so start returns before it exists.
        scope.launch { startSession() }
        return SttEngineHandle { invalidate() }
    }

    /**
     * Tear down the session and stop any pending restart.
     */
    fun invalidate() {
        synchronized(this) { stopped = true }
        restartJob?.cancel()
        restartJob = null
        teardownSession()
    }

    private fun startSession() {
        // Rechecked because invalidate may have run between launch and now.
        if (stopped) return
        val config = pendingConfig ?: return
        // Each final ends the session and schedules the next. NoMatch and SpeechTimeout also
        // restart, while any other error is reported once and stops the engine.
        val newSession = factory.makeSession(
            config = config,
            onPartial = { text, stability -> onTranscript?.invoke(Transcript.Partial(text, stability)) },
            onFinal = { text, startMs, endMs, confidence ->
                onTranscript?.invoke(Transcript.Final(text, confidence, startMs, endMs))
                scheduleRestart()
            },
            onError = { error ->
                if (isRecoverable(error)) scheduleRestart()
                else { onError?.invoke(error); invalidate() }
            },
        )
        // A null session is reported as RecognizerUnavailable, and no retry follows. A factory that
        // reported it through onError has already stopped the engine, so it is not reported twice.
        if (newSession == null) {
            if (!stopped) onError?.invoke(SttError.RecognizerUnavailable)
            return
        }
        synchronized(this) {
            if (stopped) { newSession.cancel(); return }
            session = newSession
            newSession.start()
        }
    }

    private fun teardownSession() {
        session?.cancel()
        session = null
    }

    private fun scheduleRestart() {
        // Only one restart is pending at a time, so a final and an error from the same session
        // start one new session, not two.
        if (stopped || restartJob != null) return
        teardownSession()
        restartJob = scope.launch {
            delay(RESTART_DELAY_MS)
            // Cleared before startSession so the new session can schedule its own restart.
            restartJob = null
            // Rechecked since invalidate may have run during the delay.
            if (!stopped) startSession()
        }
    }

    private fun isRecoverable(error: Throwable): Boolean =
        error is SttError && (error == SttError.NoMatch || error == SttError.SpeechTimeout)

    companion object {
        /** Delay between one session ending and the next starting. */
        const val RESTART_DELAY_MS: Long = 100
    }
}
