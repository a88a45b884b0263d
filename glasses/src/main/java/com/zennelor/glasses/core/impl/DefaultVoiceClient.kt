package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.AudioClient
import com.zennelor.glasses.core.DispatchIntent
import com.zennelor.glasses.core.DispatchObserver
import com.zennelor.glasses.core.HintsObserver
import com.zennelor.glasses.core.StatsObserver
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.VoiceClient
import com.zennelor.glasses.core.VoiceCore
import com.zennelor.glasses.core.VoiceHint
import com.zennelor.glasses.core.VoiceHintStats
import com.zennelor.glasses.core.VoiceRegistration
import com.zennelor.glasses.core.VoiceScope
import com.zennelor.glasses.core.assistant.AssistantState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The production [VoiceClient]. Feeds the audio transcription stream into [VoiceCore] and runs
 * registered voice handlers.
 *
 * Handlers carry a [VoiceScope] rule: a handler whose rule does not hold for the current
 * assistant state ([AssistantState], read through [currentAssistantState]) is never started, and
 * its hint is reported finished to the core right away. The rule is evaluated in the
 * [DispatchObserver] via [shouldDispatch].
 */
class DefaultVoiceClient(
    private val audio: AudioClient,
    private val scope: CoroutineScope,
    internal val clock: () -> Long = { System.currentTimeMillis() },
    /**
     * The live assistant state, read in the [DispatchObserver] to apply a handler's [VoiceScope]
     * gate; `null` is treated like a dormant assistant. Defaults to `null`.
     */
    private val currentAssistantState: () -> AssistantState? = { null },
) : VoiceClient {

    /** Guards the registration bookkeeping below and the collector start. */
    private val lock = Any()

    /** Registered handlers keyed by the core-assigned id (under [lock]). */
    private val handlers = LinkedHashMap<String, suspend () -> Unit>()

    /** Each handler's [VoiceScope] rule, keyed by id (under [lock]). */
    private val scopes = LinkedHashMap<String, VoiceScope>()

    /** In-flight handler jobs per id, so a core [DispatchIntent.CancelHandler] is enforceable (under [lock]). */
    private val runningJobs = LinkedHashMap<String, MutableList<Job>>()

    private val _hints = MutableStateFlow<List<VoiceHint>>(emptyList())
    override val hints: StateFlow<List<VoiceHint>> = _hints.asStateFlow()

    private val _stats = MutableStateFlow<Map<String, VoiceHintStats>>(emptyMap())
    override val stats: StateFlow<Map<String, VoiceHintStats>> = _stats.asStateFlow()

    private val hintsObserver = object : HintsObserver {
        override fun onHints(hints: List<VoiceHint>) {
            _hints.value = hints
        }
    }

    private val statsObserver = object : StatsObserver {
        override fun onStats(stats: Map<String, VoiceHintStats>) {
            _stats.value = stats
        }
    }

    /**
     * Reacts to core dispatch intents: start the bound handler for a claimed hint, or cancel the
     * handler registered for a replaced hint.
     */
    private val dispatchObserver = object : DispatchObserver {
        override fun onIntent(intent: DispatchIntent) {
            when (intent) {
                is DispatchIntent.StartHandler -> startHandler(intent.id)
                is DispatchIntent.CancelHandler -> cancelHandler(intent.id)
            }
        }
    }

    // The observers are declared above this line because properties initialise in order. Declared
    // below, they would still be null when passed in.
    internal val core = VoiceCore(hintsObserver, statsObserver, dispatchObserver)

    /** Guards the single transcript-collector launch (it can be started from either mutator). */
    @Volatile
    private var collectorStarted = false

    // This must follow core's declaration for the same reason. If the scope's job has already
    // completed, the handler runs at once and closes the core immediately.
    init {
        // Close the core once the owning scope completes.
        scope.coroutineContext.job.invokeOnCompletion { core.close() }
    }

    override fun onPhrase(
        phrase: String,
        label: String?,
        stops: List<String>,
        firesWhen: VoiceScope,
        handler: suspend () -> Unit,
    ): VoiceRegistration {
        // The id, handler and rule are recorded under one lock, so startHandler never sees a
        // handler without its rule.
        val id = synchronized(lock) {
            val id = core.register(phrase, label, stops, hasHandler = true)
            handlers[id] = handler
            scopes[id] = firesWhen
            id
        }
        ensureCollectorStarted()
        return registration(id)
    }

    override fun registerHint(phrase: String, label: String?, stops: List<String>): VoiceRegistration {
        val id = core.register(phrase, label, stops, hasHandler = false)
        ensureCollectorStarted()
        return registration(id)
    }

    override fun reportFired(id: String) {
        core.reportFired(id, clock())
    }

    private fun registration(hintId: String) = object : VoiceRegistration {
        override val id = hintId
        override fun cancel() {
            // Only the bindings are dropped here. A handler job already running is not cancelled
            // by this.
            core.cancelRegistration(hintId)
            synchronized(lock) {
                handlers.remove(hintId)
                scopes.remove(hintId)
            }
        }
    }

    /** Starts the single `transcriptions()` collector that feeds the core (idempotent). */
    private fun ensureCollectorStarted() {
        // Unlocked fast path on the volatile flag. The check is repeated under the lock so only
        // one caller launches the collector.
        if (collectorStarted) return
        synchronized(lock) {
            if (!collectorStarted) {
                collectorStarted = true
                scope.launch {
                    audio.transcriptions().collect { t ->
                        // Only final transcripts are submitted to the core.
                        if (t is Transcript.Final) {
                            // The timestamp is taken when each final transcript arrives.
                            core.submitTranscript(isFinal = true, text = t.text, nowMs = clock())
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the handler for a newly-claimed hint: registers its job in [runningJobs], then lets
     * the handler run. When it finishes (success, throw, or cancellation) it retires its hint via
     * [VoiceCore.notifyHandlerFinished].
     *
     * The handler is first tested against its [VoiceScope] rule for the live assistant state
     * ([shouldDispatch]); if it does not hold, the handler is never started and the hint is
     * retired right away via [VoiceCore.notifyHandlerFinished].
     */
    private fun startHandler(id: String) {
        synchronized(lock) {
            // registerHint never binds a handler, so StartHandler for such an id does nothing
            // here.
            val h = handlers[id] ?: return // no handler bound to this id
            // A hint with no stored rule is gated as WhenDormant.
            if (!shouldDispatch(scopes[id] ?: VoiceScope.WhenDormant)) {
                core.notifyHandlerFinished(id)
                return
            }
            // LAZY so the job is recorded in runningJobs before its body can run.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    h()
                } finally {
                    // Retire the hint, then drop this job from runningJobs.
                    core.notifyHandlerFinished(id)
                    synchronized(lock) {
                        val jobs = runningJobs[id]
                        // One id can hold several jobs if the core starts it again before an
                        // earlier run ends, so only this run's own job is removed.
                        jobs?.remove(coroutineContext.job)
                        // Empty lists are dropped, so cancelHandler finds no entry for an id with
                        // nothing running.
                        if (jobs != null && jobs.isEmpty()) runningJobs.remove(id)
                    }
                }
            }
            // The job is listed before it starts, so its finally block always finds itself in
            // runningJobs, and a CancelHandler arriving meanwhile can reach it.
            runningJobs.getOrPut(id) { mutableListOf() }.add(job)
            job.start()
        }
    }

    /**
     * Whether a handler carrying [scope] should run given the live assistant state
     * [currentAssistantState]; `false` means the handler is skipped, not started.
     * [VoiceScope.Always] is unconditional:
     *
     *  - [VoiceScope.WhenDormant] — allowed with no assistant state (`null`) or in `Idle`,
     *    `Dormant`, `Sleeping`, `Stopping`, `Stopped`; blocked in `Activating`/`Active`/`Reconnecting`.
     *  - [VoiceScope.WhenActive] — allowed only in `Activating`/`Active`/`Reconnecting`; blocked otherwise.
     */
    private fun shouldDispatch(scope: VoiceScope): Boolean {
        // Always returns before the assistant state is read.
        if (scope == VoiceScope.Always) return true
        val state = currentAssistantState()
        // A null state leaves surfaceUp false, so WhenDormant passes and WhenActive fails.
        val surfaceUp = state == AssistantState.Activating ||
            state == AssistantState.Active ||
            state == AssistantState.Reconnecting
        return when (scope) {
            VoiceScope.WhenDormant -> !surfaceUp
            VoiceScope.WhenActive -> surfaceUp
            // The early return does not narrow scope, so this branch keeps the when exhaustive.
            VoiceScope.Always -> true
        }
    }

    /** Cancels the in-flight handler(s) for a displaced hint (core [DispatchIntent.CancelHandler]). */
    private fun cancelHandler(id: String) {
        // The copy lets finishing handlers remove themselves from the live list while this loop
        // cancels.
        val jobs = synchronized(lock) { runningJobs[id]?.toList() } ?: return
        // Cancelled outside the lock, on a snapshot of the jobs.
        jobs.forEach { it.cancel() }
    }
}
