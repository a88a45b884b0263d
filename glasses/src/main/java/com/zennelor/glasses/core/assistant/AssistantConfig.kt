package com.zennelor.glasses.core.assistant

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * High-level config for an assistant session.
 *
 * @property provider Required. The [AssistantProvider] the session talks to.
 * @property instructions Optional system instructions for the model. Default: empty.
 * @property tools Tools the model can call. Default: empty.
 * @property startActive Whether the assistant starts active. Default: false.
 * @property onWake Optional wake callback. Default: null.
 * @property onSleep Optional sleep callback. Default: null.
 * @property silenceTimeout Auto-sleep timeout. Default 60 seconds. Must be strictly
 *   positive; pass null for no auto-sleep.
 * @property sleepPhrases Phrases that put the assistant to sleep. Default: empty.
 * @property historyCap History buffer cap. Default 100. Must be > 0; use
 *   [HistoryCompaction.None] for no buffer-based replay at all.
 * @property historyCompaction History compaction strategy. Default [HistoryCompaction.Auto].
 * @property compactionModel Optional model override for history compaction. Default null.
 * @property withinSessionMemory Optional within-session memory setting. Default null.
 */
data class AssistantConfig(
    val provider: AssistantProvider,
    val instructions: String = "",
    val tools: List<ToolDefinition> = emptyList(),
    val startActive: Boolean = false,
    val onWake: (suspend (AssistantSession) -> Unit)? = null,
    val onSleep: (suspend (AssistantSession) -> Unit)? = null,
    val silenceTimeout: Duration? = DEFAULT_SILENCE_TIMEOUT,
    val sleepPhrases: List<String> = emptyList(),
    val endOnIntent: Boolean = true,
    val historyCap: Int = 100,
    val historyCompaction: HistoryCompaction = HistoryCompaction.Auto,
    val compactionModel: String? = null,
    val withinSessionMemory: String? = null,
    val persistentMemory: Boolean = false,
    val memoryUserId: String? = null,
    val memoryStore: MemoryStore? = null,
    val greeting: Greeting = Greeting.Default,
    val includeDeviceInfoTool: Boolean = true,
    val deviceInfoNote: String? = null,
    val localConductFloor: Boolean = true,
    val fallbackGreeting: String? = null,
) {
    /**
     * Checks run on every construction, including copy(), so an invalid timeout or cap can never
     * be held by any instance.
     */
    init {
        // A null timeout skips the check and means no auto-sleep. Zero and negative durations are
        // rejected because isPositive() is false for them, while Duration.INFINITE passes.
        silenceTimeout?.let { t ->
            require(t.isPositive()) {
                "silenceTimeout must be strictly positive (got $t). Omit or pass null for no auto-sleep."
            }
        }
        // A zero or negative cap throws rather than disabling the buffer. Replay is turned off
        // through HistoryCompaction.None instead.
        require(historyCap > 0) {
            "historyCap must be > 0 (got $historyCap). Use HistoryCompaction.None if you want no buffer-based replay at all."
        }
    }

    /**
     * This is the constructor default, so it must stay strictly positive or every default config
     * fails in init.
     */
    companion object {
        /** Default silence timeout for auto-sleep. 60 seconds. */
        val DEFAULT_SILENCE_TIMEOUT: Duration = 60.seconds
    }
}
