package com.zennelor.glasses.core.impl

import android.util.Log

import com.zennelor.glasses.core.AssistantLifecycleState
import com.zennelor.glasses.core.AudioClient
import com.zennelor.glasses.core.AutoResolution
import com.zennelor.glasses.core.BrowserSimTransport
import com.zennelor.glasses.core.CloudFallbackReason
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.LifecycleDecision
import com.zennelor.glasses.core.LifecycleFailKind
import com.zennelor.glasses.core.LifecycleOp
import com.zennelor.glasses.core.VoiceClient
import com.zennelor.glasses.core.VoiceRegistration
import com.zennelor.glasses.core.VoiceScope
import com.zennelor.glasses.core.assistantLifecycleGate
import com.zennelor.glasses.core.assistantModelSupportsVideo
import com.zennelor.glasses.core.autoCloudFallbackModel
import com.zennelor.glasses.core.autoModelId
import com.zennelor.glasses.core.endConversationToolDescription
import com.zennelor.glasses.core.endConversationToolName
import com.zennelor.glasses.core.assistant.AssistantConfig
import com.zennelor.glasses.core.assistant.AssistantError
import com.zennelor.glasses.core.assistant.AssistantEvent
import com.zennelor.glasses.core.assistant.AssistantException
import com.zennelor.glasses.core.assistant.AssistantProvider
import com.zennelor.glasses.core.assistant.AssistantSession
import com.zennelor.glasses.core.assistant.AssistantState
import com.zennelor.glasses.core.assistant.Greeting
import com.zennelor.glasses.core.assistant.LocalTierRegistry
import com.zennelor.glasses.core.assistant.LocalTurnBrain
import com.zennelor.glasses.core.assistant.ReasoningEffort
import com.zennelor.glasses.core.assistant.ToolDefinition
import com.zennelor.glasses.core.assistant.ToolResult
import com.zennelor.glasses.core.assistant.Turn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * Default [AssistantSession] implementation.
 *
 * **Lifecycle gate**: every transition method asks the shared lifecycle gate
 * ([assistantLifecycleGate]) whether to proceed, do nothing, or fail with
 * SessionEnded / NotReady; this class applies the decision.
 *
 * **Lifecycle serialisation**: lifecycle mutations (start/wake/sleep/stop) run
 * under a per-session [lifecycleMutex]. Capability calls (say/setVoice/...)
 * do not take the lock.
 *
 * State transitions:
 * 1. start() → [Idle → Dormant] then optionally wake if config.startActive
 * 2. wake()  → [Dormant → Activating → Active]
 * 3. sleep() → [Active → Sleeping → Dormant]
 * 4. stop()  → Stopping → Stopped (terminal)
 */
internal class DefaultAssistantSession(
    override val config: AssistantConfig,
    private val audio: AudioClient,
    private val voice: VoiceClient,
    private val transport: GlassesTransport,
    // Optional: trace-inject stream, passed through to the runtime.
    private val debugInjectBus: SharedFlow<JsonObject>? = null,
    private val scope: CoroutineScope,
    internal val onAssistantEvent: (AssistantEvent) -> Unit,
    private val onSessionStateChange: (AssistantState) -> Unit = {},
    // Enforces the one-session-per-client contract.
    private val singletonGuard: DefaultAssistantClient.SingletonGuard,
    /**
     * Fetches the live per-project assistant config; replaceable in tests.
     */
    private val configFetcher: suspend () -> LiveAssistantConfig? = { DefaultAssistantSessionNullAction().run() as? LiveAssistantConfig },
    // Backing used to reach the managed gateway; null when no credential resolved.
    private val gatewayBacking: AssistantBacking? = null,
    // Optional: glasses-side state supplier and its change stream, threaded to
    // the runtimes. Null contributes nothing.
    private val glassesState: (() -> String)? = null,
    private val glassesStateChanges: Flow<Unit>? = null,
) : AssistantSession {

    // ── State flow ────────────────────────────────────────────────────────────

    internal val _state = MutableStateFlow(AssistantState.Idle)
    override val state: StateFlow<AssistantState> =
        _state.asStateFlow()

    // ── Audio-level fan-out ───────────────────────────────────────────────────

    private val _audioLevels = MutableSharedFlow<Float>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Flow of playback audio levels. Enables the runtime's level emission on
     * the first subscriber and disables it when the last one completes.
     */
    override fun audioLevels(): Flow<Float> =
        _audioLevels
            .onSubscription {
                // Enables emission only when this subscriber is the only one counted. If runtime
                // is still null, as before start(), nothing is enabled for that subscriber.
                if (_audioLevels.subscriptionCount.value == 1) {
                    runtime?.setAudioLevelsEnabled(true)
                }
            }
            .onCompletion {
                // The check uses <= 1 rather than == 0 because the completing collector may still
                // be counted, so the last one to leave turns emission off.
                if (_audioLevels.subscriptionCount.value <= 1) {
                    runtime?.setAudioLevelsEnabled(false)
                }
            }

    // ── Runtime ───────────────────────────────────────────────────────────────

    /**
     * Assigned in start(); null before start() and after stop().
     */
    internal var runtime: AssistantProviderRuntime? = null

    /**
     * Volatile snapshot of the resolved config used by [createRuntime] and
     * [modelSupportsVideoInput].
     */
    @Volatile private var resolvedConfig: AssistantConfig = config

    /** Per-session collection so we can cancel them all on stop()/start() failures. */
    private val sleepPhraseRegistrations =
        mutableListOf<VoiceRegistration>()

    // ── Lifecycle mutex ───────────────────────────────────────────────────────
    //
    // Serialises lifecycle mutations so each holder completes before the next
    // starts. Capability calls bypass it.

    private val lifecycleMutex = Mutex()

    /**
     * Transition to [newState] and fire [onSessionStateChange] with the new value.
     */
    private fun setState(newState: AssistantState) {
        // The flow value is updated before the callback, so a callback that reads state sees the
        // new value.
        _state.value = newState
        onSessionStateChange(newState)
    }

    /**
     * Query the lifecycle gate ([assistantLifecycleGate]) for the current session
     * state. Returns true when the caller should proceed, false for a no-op; on a
     * Fail decision throws the matching [AssistantException].
     */
    private fun gate(op: LifecycleOp): Boolean {
        // Only Proceed returns true; a NoOp makes the lifecycle method return without changing
        // state.
        return when (val d = assistantLifecycleGate(op, _state.value.toLifecycleState())) {
            is LifecycleDecision.Proceed -> true
            is LifecycleDecision.NoOp -> false
            is LifecycleDecision.Fail -> throw AssistantException(
                when (d.kind) {
                    LifecycleFailKind.SESSION_ENDED -> AssistantError.SessionEnded
                    LifecycleFailKind.NOT_READY -> AssistantError.NotReady
                },
                d.message,
            )
        }
    }

    /** Map the session's [AssistantState] to the gate's enum (1:1). */
    private fun AssistantState.toLifecycleState(): AssistantLifecycleState = when (this) {
        AssistantState.Idle -> AssistantLifecycleState.IDLE
        AssistantState.Dormant -> AssistantLifecycleState.DORMANT
        AssistantState.Activating -> AssistantLifecycleState.ACTIVATING
        AssistantState.Active -> AssistantLifecycleState.ACTIVE
        AssistantState.Reconnecting -> AssistantLifecycleState.RECONNECTING
        AssistantState.Sleeping -> AssistantLifecycleState.SLEEPING
        AssistantState.Stopping -> AssistantLifecycleState.STOPPING
        AssistantState.Stopped -> AssistantLifecycleState.STOPPED
    }

    // ── glasses-state change watcher ──────────────────────────────────────────
    // Pushes each changed state snapshot to the runtime. Started at wake,
    // stopped at sleep.
    private var glassesStateWatch: Job? = null

    private fun startGlassesStateWatcher() {
        val changes = glassesStateChanges ?: return
        val capture = glassesState ?: return
        // Cancels any earlier watcher so that a repeated wake never leaves two collectors pushing
        // snapshots.
        glassesStateWatch?.cancel()
        glassesStateWatch = scope.launch {
            // Each change is pushed 400 ms later if the session is still Active; the runtime is read
            // then, so pushes stop once stop() clears it. capture() is called once per change event.
            changes.collect { DefaultAssistantSessionStateWatcher(this@DefaultAssistantSession, capture).run() }
        }
    }

    private fun stopGlassesStateWatcher() {
        glassesStateWatch?.cancel()
        glassesStateWatch = null
    }

    override suspend fun start() = lifecycleMutex.withLock {
        if (!gate(LifecycleOp.START)) return@withLock

        // One session per client; a claim failure leaves nothing to roll back.
        singletonGuard.claim(this)

        // Any setup failure rolls the session back to Stopped before re-throwing.
        try {
            // Fill unset model/voice/memory fields from the live dashboard
            // config, bounded by CONFIG_FETCH_TIMEOUT_MS.
            resolvedConfig = resolveLiveConfig(config)

            val rt = createRuntime()
            rt.start()
            // The runtime is assigned only after rt.start() returns, so a failed start leaves
            // runtime null and capability calls stay no-ops.
            runtime = rt

            // Sleep phrases are registered only after the runtime exists, and the roll-back below
            // cancels them.
            registerSleepPhrases()

            // Dormant is set before the startActive wake because the gate and doWakeLocked assume
            // a started session. If that wake fails, doWakeLocked rolls back to Dormant and
            // rethrows, and the catch below then ends the whole session as Stopped.
            setState(AssistantState.Dormant)

            // Honour startActive — run the wake path under the lock already held.
            if (config.startActive) {
                doWakeLocked()
            }
        } catch (t: Throwable) {
            // Roll-back: cancel sleep registrations, drop the runtime, force
            // Stopped and release the singleton claim. Non-AssistantException
            // throwables are wrapped so callers only see AssistantException.
            for (sub in sleepPhraseRegistrations) runCatching { sub.cancel() }
            sleepPhraseRegistrations.clear()
            runtime?.let { started -> runCatching { started.stop() } }
            runtime = null
            setState(AssistantState.Stopped)
            singletonGuard.release(this@DefaultAssistantSession)
            // A non-AssistantException is reported as NetworkError whatever its actual cause.
            throw if (t is AssistantException) t else AssistantException(
                AssistantError.NetworkError(t),
                "Failed to set up assistant session: ${t.message}",
                cause = t,
            )
        }
        // This makes withLock yield Unit on every path.
        Unit
    }

    override suspend fun wake() = lifecycleMutex.withLock {
        if (gate(LifecycleOp.WAKE)) doWakeLocked()
    }

    /**
     * Wake body — caller MUST already hold [lifecycleMutex]. Split from
     * [wake] so [start] can invoke the same sequence under the shared
     * lock without re-entering the mutex (kotlinx Mutex is not reentrant).
     */
    private suspend fun doWakeLocked() {
        // Activating is published before connect(), so observers see it for the whole connect.
        setState(AssistantState.Activating)

        // Any failure rolls back to Dormant and surfaces as AssistantException.
        try {
            // A missing runtime throws IllegalStateException, which the catch below wraps as
            // NetworkError.
            val rt = checkNotNull(runtime) { "Runtime not initialised — start() must have set it before wake()" }
            rt.connect()
            setState(AssistantState.Active)
            // The watcher starts only after Active, so no snapshot is pushed during connect.
            startGlassesStateWatcher()

            // Play greeting (fire-and-forget)
            val greeting = config.greeting
            // Greetings run in their own coroutines; a greeting failure does not roll back the
            // wake.
            when (greeting) {
                is Greeting.Default -> scope.launch { DefaultAssistantSessionWakeGreet(rt).run() }
                is Greeting.Custom  -> scope.launch { DefaultAssistantSessionWakeCustomGreet(rt, greeting).run() }
                is Greeting.Off     -> { /* silent wake */ }
            }

            // Run the onWake hook in its own coroutine — never blocks wake().
            config.onWake?.let { hook ->
                val sessionRef: AssistantSession = this@DefaultAssistantSession
                // The hook runs in scope, so a slow or failing hook does not hold lifecycleMutex
                // or fail wake().
                scope.launch { DefaultAssistantSessionWakeHook(hook, sessionRef, this@DefaultAssistantSession).run() }
            }
        } catch (t: Throwable) {
            setState(AssistantState.Dormant)
            throw if (t is AssistantException) t else AssistantException(
                AssistantError.NetworkError(t),
                "Failed to wake assistant: ${t.message}",
                cause = t,
            )
        }
    }

    override suspend fun sleep() = lifecycleMutex.withLock {
        if (gate(LifecycleOp.SLEEP)) doSleepLocked()
    }

    /**
     * Sleep body — caller MUST already hold [lifecycleMutex].
     */
    private suspend fun doSleepLocked() {
        // The glasses-state watcher is stopped before the disconnect, so no state push reaches a
        // runtime that is going away.
        setState(AssistantState.Sleeping)
        try {
            stopGlassesStateWatcher()
            runtime?.disconnect()
        } catch (t: Throwable) {
            // Leave in Dormant — a failed disconnect is still "sleep-ish".
            setState(AssistantState.Dormant)
            onAssistantEvent(AssistantEvent.WentDormant)
            config.onSleep?.let { hook ->
                val sessionRef: AssistantSession = this@DefaultAssistantSession
                scope.launch { DefaultAssistantSessionSleepHook(hook, sessionRef, this@DefaultAssistantSession).run() }
            }
            throw t
        }
        setState(AssistantState.Dormant)
        onAssistantEvent(AssistantEvent.WentDormant)

        // Run the onSleep hook in its own coroutine.
        config.onSleep?.let { hook ->
            val sessionRef: AssistantSession = this@DefaultAssistantSession
            scope.launch { DefaultAssistantSessionSleepHook(hook, sessionRef, this@DefaultAssistantSession).run() }
        }
    }

    override suspend fun stop() = lifecycleMutex.withLock {
        if (!gate(LifecycleOp.STOP)) return@withLock
        setState(AssistantState.Stopping)

        // Cancel all active sleep-phrase registrations.
        for (sub in sleepPhraseRegistrations) runCatching { sub.cancel() }
        sleepPhraseRegistrations.clear()
        stopGlassesStateWatcher()

        val rt = runtime
        if (rt != null) {
            try {
                rt.stop()
            } catch (t: Throwable) {
                // A failed tear-down still ends the session: force Stopped,
                // release the slot and signal SessionEnded, then re-throw.
                runtime = null
                setState(AssistantState.Stopped)
                singletonGuard.release(this@DefaultAssistantSession)  // free the one-session slot
                // Every stop() path reports EndReason.User, including stops launched by runtime
                // callbacks and failed tear-downs.
                onAssistantEvent(AssistantEvent.SessionEnded(AssistantEvent.EndReason.User))
                throw t
            }
        }
        runtime = null

        setState(AssistantState.Stopped)
        singletonGuard.release(this@DefaultAssistantSession)  // free the one-session slot on the normal path
        onAssistantEvent(AssistantEvent.SessionEnded(AssistantEvent.EndReason.User))
    }

    // ── say() ─────────────────────────────────────────────────────────────────

    override suspend fun say(text: String) {
        // State is checked without lifecycleMutex. If runtime has been cleared by stop(), the call
        // below does nothing.
        val current = _state.value
        if (current != AssistantState.Active) {
            throw AssistantException(
                AssistantError.NotReady,
                "session.say() requires AssistantState.Active (current=$current). " +
                    "Call session.wake() first, or use this only inside onWake { } hooks."
            )
        }
        runtime?.say(text)
    }

    // ── greet() ───────────────────────────────────────────────────────────────

    override suspend fun greet(prompt: String?) {
        val current = _state.value
        if (current != AssistantState.Active) {
            throw AssistantException(
                AssistantError.NotReady,
                "session.greet() requires AssistantState.Active (current=$current). " +
                    "Call session.wake() first, or use this only inside onWake { } hooks."
            )
        }
        runtime?.greet(prompt)
    }

    // ── includeImage() ────────────────────────────────────────────────────────

    override suspend fun includeImage(uri: String, prompt: String?) {
        val current = _state.value
        if (current != AssistantState.Active) {
            throw AssistantException(
                AssistantError.NotReady,
                "session.includeImage() requires AssistantState.Active (current=$current). " +
                    "Call session.wake() first."
            )
        }
        runtime?.includeImage(uri, prompt)
    }

    // This reads the model id from resolvedConfig as written, including a dashboard-filled id. It
    // does not see the concrete id chosen by auto resolution in createRuntime, and it is false for
    // non-Managed providers or a null model.
    override val modelSupportsVideoInput: Boolean
        get() = (resolvedConfig.provider as? AssistantProvider.Managed)
            ?.model?.let(::assistantModelSupportsVideo) ?: false

    override suspend fun sendVideoFrame(jpegBytes: ByteArray, mimeType: String) {
        val current = _state.value
        if (current != AssistantState.Active) {
            throw AssistantException(
                AssistantError.NotReady,
                "session.sendVideoFrame() requires AssistantState.Active (current=$current). " +
                    "Call session.wake() first."
            )
        }
        runtime?.sendVideoFrame(jpegBytes, mimeType)
    }

    override suspend fun setReasoningEffort(effort: ReasoningEffort) {
        val current = _state.value
        if (current != AssistantState.Active) {
            throw AssistantException(
                AssistantError.NotReady,
                "session.setReasoningEffort() requires AssistantState.Active (current=$current). " +
                    "Call session.wake() first."
            )
        }
        runtime?.setReasoningEffort(effort)
    }

    // ── setVoice / setModel ───────────────────────────────────────────────────
    //
    // Require a started session (an installed runtime), in any state.

    override suspend fun setVoice(voice: String) {
        // Unlike say(), this works in any state once start() has installed a runtime.
        val rt = runtime ?: throw AssistantException(
            AssistantError.NotReady,
            "session.setVoice() requires a started session; call session.start() first."
        )
        rt.setVoice(voice)
    }

    override suspend fun setModel(model: String) {
        val rt = runtime ?: throw AssistantException(
            AssistantError.NotReady,
            "session.setModel() requires a started session; call session.start() first."
        )
        rt.setModel(model)
    }

    // History calls never throw; without a runtime they do nothing.
    override fun replaceHistory(turns: List<Turn>) {
        runtime?.replaceHistory(turns)
    }

    override fun appendHistory(turn: Turn) {
        runtime?.appendHistory(turn)
    }

    override fun clearHistory() {
        runtime?.clearHistory()
    }

    /**
     * Returns an empty list when no runtime is installed.
     */
    override fun conversationHistory(limit: Int): List<Turn> {
        return runtime?.conversationHistory(limit) ?: emptyList()
    }

    override suspend fun updateInstructions(instructions: String) {
        val current = _state.value
        if (current != AssistantState.Active) {
            throw AssistantException(
                AssistantError.NotReady,
                "session.updateInstructions() requires AssistantState.Active (current=$current). " +
                    "Call session.wake() first."
            )
        }
        runtime?.updateInstructions(instructions)
    }

    override suspend fun cancelSpeak() {
        val current = _state.value
        if (current != AssistantState.Active) {
            throw AssistantException(
                AssistantError.NotReady,
                "session.cancelSpeak() requires AssistantState.Active (current=$current). " +
                    "Call session.wake() first.",
            )
        }
        runtime?.cancelSpeak()
    }

    // ── Sleep-phrase wiring ───────────────────────────────────────────────────

    private fun registerSleepPhrases() {
        for (phrase in config.sleepPhrases) {
            // The handler calls the public sleep(), which takes lifecycleMutex. NotReady or
            // SessionEnded from the gate are swallowed so that a phrase heard in the wrong state
            // is ignored.
            val sub = voice.onPhrase(phrase, firesWhen = VoiceScope.WhenActive) {
                try { sleep() } catch (_: AssistantException) { /* best-effort */ }
            }
            sleepPhraseRegistrations.add(sub)
        }
    }

    // ── Config-load merge ──────────────────────────────────────────────────────

    /**
     * For a Managed provider that leaves model, voice or compaction model unset,
     * fetches the live dashboard config (bounded by [CONFIG_FETCH_TIMEOUT_MS])
     * and fills only the unset model, voice, compaction model and
     * within-session memory. Code values always win; a timeout or missing
     * config falls back to [base] unchanged.
     */
    private suspend fun resolveLiveConfig(base: AssistantConfig): AssistantConfig {
        val managed = base.provider as? AssistantProvider.Managed ?: return base

        // The fetch is skipped once model, voice and compaction model are all set, so an unset
        // withinSessionMemory is then left unset.
        if (managed.model != null && managed.voice != null && base.compactionModel != null) return base

        // Both a timeout and a null result from configFetcher yield null here, so start() keeps
        // the base config. An exception thrown by configFetcher is not caught here; it reaches
        // start()'s catch and ends the session as Stopped.
        val fetched = withTimeoutOrNull(CONFIG_FETCH_TIMEOUT_MS) { configFetcher() }
        // Each field keeps the code value when it is non-null. For example, code model "x" with
        // voice null and a fetched voice "v" gives model "x" and voice "v".
        val merged: AssistantConfig = if (fetched == null) base else base.copy(
            // Fill each field only when code didn't set it.
            provider = managed.copy(
                model = managed.model ?: fetched.realtimeModel,
                voice = managed.voice ?: fetched.voice,
            ),
            compactionModel = base.compactionModel ?: fetched.compactionModel,
            withinSessionMemory = base.withinSessionMemory ?: fetched.withinSessionMemory,
        )

        val mergedProvider = merged.provider as? AssistantProvider.Managed
        if (mergedProvider != null) {
            Log.i(
                "Zennelor",
                "assistant: config resolved — model=${mergedProvider.model} " +
                    "voice=${mergedProvider.voice} " +
                    "compaction=${merged.compactionModel} " +
                    "memory=${merged.withinSessionMemory} " +
                    "(dashboard ${if (fetched == null) "miss → code/defaults" else "hit"})",
            )
        }
        return merged
    }

    // ── Provider selection ────────────────────────────────────────────────────

    private fun createRuntime(): AssistantProviderRuntime {
        // Opt-in end-on-intent: append the end_conversation tool.
        val effectiveConfig = if (resolvedConfig.endOnIntent) {
            // Only effectiveConfig gets the extra tool; resolvedConfig is left unchanged, so
            // building the runtime again does not add a duplicate end_conversation tool.
            resolvedConfig.copy(tools = resolvedConfig.tools + buildEndConversationTool())
        } else resolvedConfig
        return when (val p = effectiveConfig.provider) {
            is AssistantProvider.OpenAi -> error("OpenAi must be normalized to Managed first")
            is AssistantProvider.Managed -> {
                // `auto` model id → concrete model, resolved once here: a local
                // id from the registered resolver, or the cloud fallback model.
                val requestedModel = p.model
                val autoResolution = when {
                    // The resolver receives whether the transport is the browser simulator. A
                    // missing resolver, or a null result from it, falls back to Cloud with
                    // NO_ELIGIBLE_RUNGS.
                    requestedModel == autoModelId() -> {
                        LocalTierRegistry.autoResolver?.invoke(transport is BrowserSimTransport)
                            ?: AutoResolution.Cloud(CloudFallbackReason.NO_ELIGIBLE_RUNGS, null)
                    }
                    else -> null
                }
                // effectiveModel stays null when no model was set in code or on the dashboard.
                val effectiveModel = when (autoResolution) {
                    null -> requestedModel
                    is AutoResolution.Local -> autoResolution.modelId
                    is AutoResolution.Cloud -> autoCloudFallbackModel()
                }
                // AutoModelResolved is emitted only when the model id was auto.
                if (autoResolution != null) {
                    onAssistantEvent(
                        AssistantEvent.AutoModelResolved(
                            effectiveModel ?: autoCloudFallbackModel(),
                            autoResolution is AutoResolution.Local,
                            (autoResolution as? AutoResolution.Cloud)?.reason,
                            (autoResolution as? AutoResolution.Cloud)?.downloadTarget,
                        ),
                    )
                }

                // A `local-…` model runs on an on-device brain; in the browser
                // simulator it is served through the managed gateway instead.
                val localModel = effectiveModel?.takeIf { it.startsWith("local-") }
                // Only ids starting with "local-" take the local path; any other id, or null, goes
                // to the cloud provider.
                if (localModel != null) {
                    val brain: LocalTurnBrain = if (transport is BrowserSimTransport) {
                        val fwdBacking = gatewayBacking ?: throw AssistantException(
                            AssistantError.NoApiKey,
                            "Local model \"$localModel\" is served through the managed gateway in the " +
                                "simulator, which isn't wired here — connect to the sim.",
                        )
                        HostedLocalBrain(localModel, fwdBacking)
                    } else {
                        LocalTierRegistry.brainFactory?.invoke(localModel)
                            ?: throw AssistantException(
                                AssistantError.ProviderError(
                                    "local_tier_unavailable",
                                    "no on-device brain is registered for local models",
                                ),
                                "Model \"$localModel\" runs on-device. Add the com.zennelor:glasses-local " +
                                    "dependency and call ZennelorLocalTier.register(applicationContext) at app " +
                                    "start — or pick a cloud model in the dashboard. (In the browser simulator " +
                                    "it runs server-side without either.)",
                            )
                    }
                    // The third argument marks a local model that came from auto resolution rather
                    // than an explicit id.
                    return LocalRealtimeProvider(
                        effectiveConfig,
                        localModel,
                        autoResolution != null,
                        p.voice,
                        brain,
                        audio,
                        transport,
                        scope,
                        onAssistantEvent,
                        { scope.launch { stop() } },
                        glassesState,
                    )
                }

                // Cloud models need the managed gateway backing.
                val backing = gatewayBacking
                    ?: throw AssistantException(
                        AssistantError.NoApiKey,
                        "The managed gateway isn't available here: no credential resolved. " +
                            "Off the simulator every build authenticates with the baked " +
                            "ZENNELOR_PROJECT_KEY, in every environment including Play " +
                            "releases, and generateConnectionModule is the only thing that " +
                            "mints one — so the usual cause is that no key was ever baked " +
                            "into this build. In the simulator the session token covers it: " +
                            "connect to the sim.",
                    )
                // The stop callback launches stop() in scope instead of calling it inline, because
                // stop() waits on lifecycleMutex. The Reconnecting and Active callbacks set state
                // without that lock.
                OpenAiAssistantProvider(
                    effectiveConfig,
                    if (effectiveModel != requestedModel) {
                        // The provider is copied only when auto resolution changed the model id;
                        // otherwise the original is passed.
                        p.copy(model = effectiveModel)
                    } else {
                        p
                    },
                    backing,
                    audio,
                    transport,
                    debugInjectBus,
                    scope,
                    onAssistantEvent,
                    { setState(AssistantState.Reconnecting) },
                    { setState(AssistantState.Active) },
                    { scope.launch { stop() } },
                    { _audioLevels.tryEmit(it) },
                    glassesState,
                )
            }
            is AssistantProvider.Mock -> MockAssistantProvider(
                effectiveConfig,
                p,
                transport,
                scope,
                onAssistantEvent,
                glassesState,
            )
        }
    }

    /**
     * Builds the synthetic `end_conversation` tool. Its handler ends the
     * conversation via the same [sleep] path as the sleep phrase, and acks so
     * the model can speak a farewell.
     */
    private fun buildEndConversationTool(): ToolDefinition {
        return ToolDefinition(
            endConversationToolName(),
            endConversationToolDescription(),
            null,
            false,
        ) { _ ->
            try {
                // This goes through the public sleep(), so it takes lifecycleMutex and obeys the
                // gate. The Ok result is returned even when sleep() was a no-op or failed with
                // AssistantException.
                sleep()
            } catch (_: AssistantException) {
                // NotReady if not Active — best-effort, same as the sleep-phrase path.
            }
            ToolResult.Ok("conversation ended")
        }
    }

    private companion object {
        /**
         * 4000 ms caps how long start() can wait on the dashboard fetch while holding
         * lifecycleMutex.
         */
        const val CONFIG_FETCH_TIMEOUT_MS = 4000L
        const val SOUND_FETCH_TIMEOUT_SECONDS = 15L
    }
}
