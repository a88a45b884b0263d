package com.zennelor.glasses.core.assistant

import kotlin.time.Duration

/**
 * DSL receiver for configuring an assistant session. Tool declarations are
 * collected into [tools] in declaration order.
 */
public class AssistantConfigBuilder {

    public var instructions: String = ""

    /**
     * Public and mutable, so callers can add tools directly. Declaration order carries into the
     * built config.
     */
    public val tools: MutableList<ToolDefinition> = mutableListOf()

    /**
     * When true, the session goes active immediately after a successful
     * connect. Defaults to false.
     */
    public var startActive: Boolean = false

    private var onWakeHook: (suspend (AssistantSession) -> Unit)? = null

    private var onSleepHook: (suspend (AssistantSession) -> Unit)? = null

    /**
     * Nullable, but no setter in this builder ever assigns null. Unless sleepAfterSilence is
     * called, the config gets the default.
     */
    private var silenceTimeoutDuration: Duration? = AssistantConfig.DEFAULT_SILENCE_TIMEOUT

    private val sleepPhraseList: MutableList<String> = mutableListOf()

    /**
     * When true (the default), a tool call that delivers a completed intent
     * also ends the turn. See [AssistantConfig.endOnIntent].
     */
    public var endOnIntent: Boolean = true

    /**
     * Soft cap on retained conversation items (default 100). Past this, a
     * compaction runs (see [historyCompaction]).
     */
    public var historyCap: Int = 100

    /** How a full compaction runs — see [HistoryCompaction]. */
    public var historyCompaction: HistoryCompaction = HistoryCompaction.Auto

    /** Model id used for history compaction; null leaves the choice to the session. */
    public var compactionModel: String? = null

    /**
     * Persistent memory across sessions. Off by default. See
     * [AssistantMemory].
     */
    public var persistentMemory: Boolean = false

    /** Opaque subject id for [persistentMemory]. */
    public var memoryUserId: String? = null

    /** Custom [MemoryStore]; null uses the default. */
    public var memoryStore: MemoryStore? = null

    /**
     * How the assistant opens each session — see [Greeting]. Defaults to
     * [Greeting.Default].
     */
    public var greeting: Greeting = Greeting.Default

    /**
     * See [AssistantConfig.localConductFloor]. Default on.
     */
    public var localConductFloor: Boolean = true

    /**
     * Line to speak if the model returns no greeting at connect. Null uses
     * the default.
     */
    public var fallbackGreeting: String? = null

    /** Side-effect hook fired when the assistant is activated. */
    public fun onWake(block: (suspend (AssistantSession) -> Unit)?) {
        // The last call wins. Passing null removes a hook that was set earlier.
        onWakeHook = block
    }

    /** Side-effect hook fired when the assistant is deactivated. */
    public fun onSleep(block: (suspend (AssistantSession) -> Unit)?) {
        // The last call wins. Passing null removes a hook that was set earlier.
        onSleepHook = block
    }

    /**
     * How long the session sits in silence before it is deactivated.
     * Defaults to [AssistantConfig.DEFAULT_SILENCE_TIMEOUT].
     */
    public fun sleepAfterSilence(duration: Duration) {
        // The last call wins. No check is made on the duration here.
        silenceTimeoutDuration = duration
    }

    /**
     * Treats user speech containing [phrase] as a sleep signal. Multiple
     * phrases accumulate. Useful for explicit "that's all" / "thanks"
     * terminators.
     */
    public fun sleepOnPhrase(phrase: String) {
        // A blank phrase throws IllegalArgumentException and nothing is added. Duplicate phrases
        // are kept.
        require(phrase.isNotBlank()) { "sleepOnPhrase requires a non-blank phrase." }
        // Phrases keep the order in which they were added.
        sleepPhraseList.add(phrase)
    }

    /**
     * Tools and sleep phrases are copied with toList(), so later edits to this builder do not
     * reach a config that was already built. Hooks and the other values are passed as they are.
     */
    internal fun build(provider: AssistantProvider): AssistantConfig = AssistantConfig(
        provider = provider,
        instructions = instructions,
        tools = tools.toList(),
        startActive = startActive,
        onWake = onWakeHook,
        onSleep = onSleepHook,
        silenceTimeout = silenceTimeoutDuration,
        sleepPhrases = sleepPhraseList.toList(),
        endOnIntent = endOnIntent,
        historyCap = historyCap,
        historyCompaction = historyCompaction,
        compactionModel = compactionModel,
        persistentMemory = persistentMemory,
        memoryUserId = memoryUserId,
        memoryStore = memoryStore,
        greeting = greeting,
        localConductFloor = localConductFloor,
        fallbackGreeting = fallbackGreeting,
    )
}
