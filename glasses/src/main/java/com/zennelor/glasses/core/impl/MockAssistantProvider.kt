/*
 * Implements the assistant runtime without any model: final transcripts from a BrowserSim
 * transport, or direct calls to injectUtterance, are scored against the configured tools by
 * keyword, and the best tool runs with empty arguments. Each step is reported through
 * onAssistantEvent and recorded in a history deque capped at config.historyCap. A lifecycle
 * guarded by a mutex gates this work: start subscribes to transport frames, connect opens the
 * gate, disconnect closes it, and stop tears everything down. Utterances and speech requests that
 * arrive while not connected are dropped.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.assistant.AssistantConfig
import com.zennelor.glasses.core.assistant.AssistantEvent
import com.zennelor.glasses.core.assistant.AssistantProvider
import com.zennelor.glasses.core.assistant.MockBehavior
import com.zennelor.glasses.core.assistant.ReasoningEffort
import com.zennelor.glasses.core.assistant.ToolDefinition
import com.zennelor.glasses.core.assistant.ToolResult
import com.zennelor.glasses.core.assistant.Turn
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Mock provider.
 *
 * No live model calls; surfaces injected user utterances to the host
 * via the event flow and matches them against registered tools by
 * name/description keyword.
 *
 * Utterances are injected through [injectUtterance], which lives on
 * this concrete class rather than on the runtime interface.
 *
 * Emits `UserSpoke`, `ToolCalled`, `ToolResultEvent`, and
 * `AssistantSpoke` events for any dispatched tool.
 */
class MockAssistantProvider(
    private val config: AssistantConfig,
    private val mock: AssistantProvider.Mock,
    private val transport: com.zennelor.glasses.core.GlassesTransport,
    private val scope: CoroutineScope,
    private val onAssistantEvent: (AssistantEvent) -> Unit,
    /**
     * Produces the current glasses-state line; appended to
     * [systemContextLog] on each connect.
     */
    private val glassesState: (() -> String?)? = null,
) : AssistantProviderRuntime {

    /**
     * NON_WORD splits on any run of characters outside lowercase a–z and digits, so callers
     * lowercase text before tokenizing. A name hit is worth three description hits.
     */
    companion object {
        private val NON_WORD = Regex("[^a-z0-9]+")
        private const val NAME_WEIGHT = 3
    }

    /**
     * Keyed by tool name, so a duplicate name keeps the last tool. Here it is read only by the log
     * line in injectUtterance; matching iterates config.tools.
     */
    private val toolsByName = config.tools.associateBy { it.name }

    /**
     * Every [injectSystemContext] call appends to this log.
     */
    internal val systemContextLog = java.util.Collections.synchronizedList(mutableListOf<String>())

    /**
     * Appends without deduplication or a size cap; the log lives as long as this instance and stop
     * does not clear it.
     */
    override suspend fun injectSystemContext(text: String) {
        systemContextLog.add(text)
    }

    /**
     * Volatile because say, greet, includeImage and injectUtterance read the flags without taking
     * lifecycleMutex.
     */
    @Volatile
    private var started = false
    @Volatile
    private var connected = false
    /**
     * Serializes start, connect, disconnect and stop so the flag checks and changes in each one
     * act as a single step.
     */
    private val lifecycleMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Subscription to the transport's inbound text-frame stream.
     * Active only when the underlying transport is a BrowserSimTransport.
     */
    private var frameSubscription: kotlinx.coroutines.Job? = null

    /**
     * Idempotent: a second start returns early and emits no second SessionStarted.
     */
    override suspend fun start() {
        lifecycleMutex.withLock {
            if (started) return
            started = true

            // Observes "stt_transcript" frames on the BrowserSim
            // transport's text-frame flow and routes final transcripts
            // through [injectUtterance].
            val concrete = transport as? com.zennelor.glasses.core.BrowserSimTransport
            // Without a BrowserSim transport nothing is subscribed, and utterances reach this
            // class only through direct injectUtterance calls.
            if (concrete == null) {
                android.util.Log.w(
                    "MockAssistant",
                    "transport is not BrowserSim; inject routing inactive",
                )
            } else {
                android.util.Log.i(
                    "MockAssistant",
                    "subscribing to BrowserSim.incomingTextFrames for inject routing",
                )
                // Collected in the caller's scope; the job is kept so stop can cancel it and a
                // later start can subscribe again.
                frameSubscription = concrete.incomingTextFrames
                    .onEach { frame ->
                        val type = frame["type"]?.jsonPrimitive?.contentOrNull
                        // Any other frame type, or a frame with no type, is ignored.
                        if (type != "stt_transcript") return@onEach
                        // Checks is_final, then isFinal. A missing or non-boolean flag counts as
                        // final, so {"type":"stt_transcript","text":"lights"} is processed.
                        val isFinal = frame["is_final"]?.jsonPrimitive?.booleanOrNull
                            ?: frame["isFinal"]?.jsonPrimitive?.booleanOrNull
                            ?: true
                        if (!isFinal) return@onEach
                        // Takes text, falling back to transcript. A frame with neither is dropped.
                        val text = frame["text"]?.jsonPrimitive?.contentOrNull
                            ?: frame["transcript"]?.jsonPrimitive?.contentOrNull
                            ?: return@onEach
                        android.util.Log.i(
                            "MockAssistant",
                            "inject frame received: \"$text\" (connected=$connected)",
                        )
                        // Catching here keeps one failing utterance from ending the collector. The
                        // returned InjectOutcome is discarded, so dormant rejections appear only
                        // in injectUtterance's own log line.
                        runCatching {
                            injectUtterance(text)
                        }.onFailure {
                            android.util.Log.e("MockAssistant", "injectUtterance threw", it)
                        }
                    }
                    .launchIn(scope)
            }

            // Emitted while the lock is still held, after the subscription is in place.
            onAssistantEvent(AssistantEvent.SessionStarted("mock", null, null))
        }
    }

    /**
     * If a `glassesState` lambda was supplied at construction, the
     * current state line lands in [systemContextLog] on connect.
     */
    override suspend fun connect() {
        lifecycleMutex.withLock {
            // Calling connect before start throws IllegalStateException.
            if (!started) error("MockAssistantProvider.connect() called before start()")
            // A repeated connect returns here, so the glasses-state line is appended once per
            // connected period.
            if (connected) return
            connected = true
            // A null state string appends nothing.
            glassesState?.invoke()?.let { systemContextLog.add(it) }
            android.util.Log.i("MockAssistant", "connected — accepting injects")
        }
    }

    override suspend fun disconnect() {
        lifecycleMutex.withLock {
            // Leaves started and the frame subscription alone: frames keep arriving, but
            // injectUtterance returns the dormant outcome until connect runs again.
            if (connected) {
                connected = false
                android.util.Log.i(
                    "MockAssistant",
                    "disconnected — dropping injects until next wake",
                )
            }
        }
    }

    override suspend fun stop() {
        lifecycleMutex.withLock {
            if (!started) return
            // Clears both flags so a later start and connect run the full sequence again. History
            // and systemContextLog are kept.
            connected = false
            started = false
            frameSubscription?.cancel()
            frameSubscription = null
            onAssistantEvent(AssistantEvent.SessionEnded(AssistantEvent.EndReason.User))
        }
    }

    /**
     * Emits AssistantAudioStarted / AssistantAudioFinished back-to-back
     * around AssistantSpoke. No actual audio I/O.
     */
    private fun emitSpoken(text: String) {
        // All three events fire synchronously in this order, and the audio pair carries no timing.
        onAssistantEvent(AssistantEvent.AssistantAudioStarted)
        onAssistantEvent(AssistantEvent.AssistantSpoke(text))
        onAssistantEvent(AssistantEvent.AssistantAudioFinished)
    }

    override suspend fun say(text: String) {
        // Dropped silently when dormant, with no event and no history entry.
        if (!connected) return
        emitSpoken(text)
        appendHistory(Turn.AssistantText(text, System.currentTimeMillis()))
    }

    override suspend fun greet(prompt: String?) {
        if (!connected) return
        // For example, prompt "morning" yields "Welcome back! (morning)"; a null prompt yields
        // "Welcome back!".
        val text = "Welcome back!" + (if (prompt != null) " ($prompt)" else "")
        emitSpoken(text)
        appendHistory(Turn.AssistantText(text, System.currentTimeMillis()))
    }

    override suspend fun includeImage(uri: String, prompt: String?) {
        if (!connected) return
        // Long URIs are cut to 60 characters: a 100-character URI becomes its first 57 characters
        // plus "...".
        val preview = if (uri.length > 60) uri.take(57) + "..." else uri
        val text = buildString {
            append("I see an image (uri=")
            append(preview)
            append(")")
            if (prompt != null) append(", asked: ").append(prompt)
        }
        emitSpoken(text)
        appendHistory(Turn.AssistantText(text, System.currentTimeMillis()))
    }

    // Config setters — Mock logs and no-ops.
    override suspend fun setReasoningEffort(effort: ReasoningEffort) {
        android.util.Log.i("MockAssistant", "setReasoningEffort(${effort.name}) — no-op in Mock")
    }
    override suspend fun setVoice(voice: String) {
        android.util.Log.i("MockAssistant", "setVoice($voice) — no-op in Mock")
    }
    override suspend fun setModel(model: String) {
        android.util.Log.i("MockAssistant", "setModel($model) — no-op in Mock")
    }
    /**
     * Only the first 40 characters reach the log, with "..." added when more were cut.
     */
    override suspend fun updateInstructions(instructions: String) {
        android.util.Log.i(
            "MockAssistant",
            "updateInstructions(${instructions.take(40)}${if (instructions.length > 40) "..." else ""}) — no-op in Mock",
        )
    }

    override suspend fun cancelSpeak() {
        // Mock doesn't speak; nothing to interrupt. Idempotent by design.
        android.util.Log.i("MockAssistant", "cancelSpeak() — no-op in Mock")
    }

    private val historyLock = Any()
    /**
     * Ordered oldest first. Every read and write goes through historyLock.
     */
    private val historyBuffer = ArrayDeque<Turn>()

    override fun conversationHistory(limit: Int): List<Turn> {
        // A limit of zero or less returns an empty list without taking the lock.
        if (limit <= 0) return emptyList()
        // Copies under the lock, then trims outside it. With 10 turns and limit 3, this returns
        // the last three, oldest first.
        return synchronized(historyLock) { historyBuffer.toList() }.takeLast(limit)
    }

    override fun clearHistory() {
        synchronized(historyLock) { historyBuffer.clear() }
    }

    override fun appendHistory(turn: Turn) = appendHistoryInternal(turn)

    override fun replaceHistory(turns: List<Turn>) {
        val cap = config.historyCap
        synchronized(historyLock) {
            historyBuffer.clear()
            for (t in turns) {
                historyBuffer.addLast(t)
                // Trims after each add, so only the newest cap turns remain. With cap 5 and 8
                // turns, turns 4 to 8 are kept; with cap 0, the buffer ends empty.
                while (historyBuffer.size > cap) historyBuffer.removeFirst()
            }
        }
    }

    private fun appendHistoryInternal(turn: Turn) {
        val cap = config.historyCap
        synchronized(historyLock) {
            historyBuffer.addLast(turn)
            // Drops the oldest turns until the size is within config.historyCap.
            while (historyBuffer.size > cap) historyBuffer.removeFirst()
        }
    }

    /**
     * Mock-only debug entry point. Mirrors an STT-final transcript:
     * fires `UserSpoke` on the event stream, looks up a tool by
     * name/description keyword, and if matched, fires `ToolCalled` →
     * `ToolResultEvent` (plus a spoken confirmation).
     */
    suspend fun injectUtterance(text: String): InjectOutcome {
        android.util.Log.i(
            "MockAssistant",
            "injectUtterance(\"$text\") started=$started connected=$connected tools=${toolsByName.keys}",
        )
        // Checks started before connected, so a stopped session reports "not running" even if
        // connected was never cleared.
        if (!started) return InjectOutcome(null, "Mock provider session is not running.")
        if (!connected) return InjectOutcome(null, "Mock provider is dormant; call session.wake() first.")
        // UserSpoke and the user turn are recorded before matching, so they appear even when no
        // tool matches.
        onAssistantEvent(AssistantEvent.UserSpoke(text))
        appendHistory(Turn.UserText(text, System.currentTimeMillis()))

        // MatchToolDescriptions is the only case here, so the when is exhaustive with a single
        // branch.
        val matched = when (mock.behavior) {
            MockBehavior.MatchToolDescriptions -> matchByDescription(text)
        }
        if (matched == null) {
            // Only the first 60 characters of the utterance are echoed back.
            val msg = "Mock found no tool matching ${text.take(60)}"
            emitSpoken(msg)
            appendHistory(Turn.AssistantText(msg, System.currentTimeMillis()))
            return InjectOutcome(null, msg)
        }

        // Fire ToolCalled → dispatch → emit result. Args are always empty.
        val pendingId = "mock_call_" + UUID.randomUUID()
        // Every dispatched tool receives an empty JSON object as its arguments.
        val emptyArgs = kotlinx.serialization.json.JsonObject(emptyMap())
        onAssistantEvent(AssistantEvent.ToolCalled(matched.name, emptyArgs, pendingId))
        appendHistory(Turn.ToolInvocation(matched.name, pendingId, emptyArgs.toString(), System.currentTimeMillis()))
        // This local shadows the started property; below this point, started means the dispatch
        // start in nanoseconds.
        val started = System.nanoTime()
        // Any throwable from the tool body becomes an Err result with the class name and message,
        // so ToolResultEvent and the confirmation still fire.
        val result: ToolResult = try {
            matched.body(emptyArgs)
        } catch (e: Throwable) {
            ToolResult.Err("Mock tool dispatch threw: ${e::class.simpleName}: ${e.message}")
        }
        // Integer division truncates: a call that takes 2.9 ms reports 2.
        val durationMs = (System.nanoTime() - started) / 1_000_000
        val isErr = result is ToolResult.Err
        val outStr = when (result) {
            is ToolResult.Ok -> result.output
            is ToolResult.Err -> result.message
        }
        onAssistantEvent(
            AssistantEvent.ToolResultEvent(
                pendingId,
                matched.name,
                outStr,
                isErr,
                durationMs,
            ),
        )
        appendHistory(Turn.ToolReturn(pendingId, outStr, System.currentTimeMillis()))

        // Both outcomes are spoken. A failure reads, for example, "sorry, toggleFlashlight failed:
        // <message>".
        val confirmation = if (isErr) "sorry, ${matched.name} failed: $outStr"
        else "ok, ${matched.name}"
        emitSpoken(confirmation)
        appendHistory(Turn.AssistantText(confirmation, System.currentTimeMillis()))
        // The tool's name is returned even when the tool returned Err; the error field is set only
        // for the not-running, dormant and no-match paths.
        return InjectOutcome(matched.name, null)
    }

    /**
     * Keyword match: name overlap counts higher (3×) than
     * description overlap; ties broken by registration order (the
     * first registered tool that scores highest wins).
     */
    private fun matchByDescription(text: String): ToolDefinition? {
        val utterTokens = tokenize(text.lowercase()).toSet()
        // An utterance whose tokens are all shorter than three characters, such as "ok hi",
        // matches nothing.
        if (utterTokens.isEmpty()) return null
        var best: ToolDefinition? = null
        // Because bestScore starts at 0, a tool is chosen only if it scores at least 1, and the
        // strict comparison keeps the first tool on a tie.
        var bestScore = 0
        for (tool in config.tools) {
            // Splits camelCase before lowercasing, so "toggleFlashlight" gives {toggle,
            // flashlight}. With the description "Turns the flashlight on or off", the utterance
            // "turn on the flashlight" gives tokens {turn, the, flashlight}: one name hit (3) plus
            // two description hits (the, flashlight) makes a score of 5. "turn" does not equal
            // "turns".
            val toolNameTokens = tokenize(tool.name.replace(Regex("(?<!^)([A-Z])"), " $1").lowercase()).toSet()
            val toolDescTokens = tokenize(tool.description.lowercase()).toSet()
            val nameHits = utterTokens.count { toolNameTokens.contains(it) }
            val descHits = utterTokens.count { toolDescTokens.contains(it) }
            val score = nameHits * NAME_WEIGHT + descHits
            if (score > bestScore) {
                bestScore = score
                best = tool
            }
        }
        return best
    }

    /**
     * Splits on non-word runs, then drops tokens shorter than three characters. "on", "or" and
     * "to" never count toward a score.
     */
    private fun tokenize(text: String): List<String> =
        NON_WORD.split(text).flatMap { token ->
            Regex("(?<!^)([A-Z])").replace(token, " $1").lowercase().split(' ')
        }
            .filter { it.length >= 3 }

    /**
     * Success sets only matched, and every other path sets only error.
     */
    data class InjectOutcome(val matched: String?, val error: String?)
}
