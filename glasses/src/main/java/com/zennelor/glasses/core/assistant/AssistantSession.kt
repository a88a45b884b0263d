package com.zennelor.glasses.core.assistant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * A live assistant session. The authoritative state is always [state].
 */
interface AssistantSession {
    /**
     * The configuration this session runs with. Live progress is read from [state], not from here.
     */
    val config: AssistantConfig

    /** The assistant's UI state. */
    val state: StateFlow<AssistantState>

    /** Start the session. Call once, then [wake] when ready to listen. */
    suspend fun start()

    /** Enter Active and open the mic (observable via [AssistantState.Active]). */
    suspend fun wake()

    /** Return to dormancy. */
    suspend fun sleep()

    /** Tear the session down. */
    suspend fun stop()

    /** Speak text via TTS. */
    suspend fun say(text: String)

    /**
     * Open the conversation proactively: the assistant says a spoken hello —
     * a fixed [prompt], or the configured [Greeting] when [prompt] is null.
     */
    suspend fun greet(prompt: String? = null)

    /** Feed the assistant a url (or data URI) of what the user is looking at,
     *  with an optional [prompt]. */
    suspend fun includeImage(uri: String, prompt: String? = null)

    /** Set reasoning effort for the brain. */
    suspend fun setReasoningEffort(effort: ReasoningEffort)

    /** Switch the TTS voice mid-session. */
    suspend fun setVoice(voice: String)

    /** Switch the model mid-session. */
    suspend fun setModel(model: String)

    /** Replace the assistant's personality/system prompt mid-session. */
    suspend fun updateInstructions(instructions: String)

    /** Interrupt any in-flight assistant speech. */
    suspend fun cancelSpeak()

    // ── App-owned audio ──

    /** Audio level readings of the session. */
    fun audioLevels(): Flow<Float>

    /** Push one video frame (JPEG by default) to the brain. */
    suspend fun sendVideoFrame(jpegBytes: ByteArray, mimeType: String = "image/jpeg")

    /**
     * Whether the configured brain can accept [sendVideoFrame] frames. When
     * false, use periodic [includeImage] snapshots instead. Defaults to false.
     */
    val modelSupportsVideoInput: Boolean get() = false

    /** Recent conversation turns, at most [limit]. */
    fun conversationHistory(limit: Int = 100): List<Turn>

    /** Forget the conversation history. */
    fun clearHistory()

    /** Append a turn to [conversationHistory]. */
    fun appendHistory(turn: Turn)

    /** Replace the recent history with [turns]. */
    fun replaceHistory(turns: List<Turn>)
}
