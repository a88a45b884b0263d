package com.zennelor.glasses.core

/**
 * Live voice control surface for the realtime (`live`) category. It speaks SDK-owned models only.
 */
interface RealtimeVoiceCoreInterface {
    fun setVoice(voice: String)
    /**
     * The sample rate travels with every chunk instead of being fixed once at connect.
     */
    fun onMicAudio(sampleRate: Int, pcm: ByteArray)
    fun say(text: String)
    fun cancelSpeak()
    /**
     * Effort arrives as its wire-format string rather than as a typed value.
     */
    fun setReasoningEffort(effortWire: String)
    fun setAudioLevelsEnabled(enabled: Boolean)
    /**
     * Transport callbacks; a failure reports its code and message as plain strings.
     */
    fun onOpen()
    fun onText(text: String)
    fun onFailure(code: String, message: String)
    fun onClosed()
    /** Opening line on connect; `prompt` is optional. */
    fun greet(prompt: String?)
    /** Overwrite the session instructions. */
    fun updateInstructions(instructions: String)
    /** Set the memory preamble, kept separate from the app's instructions. Pass `null` to clear. */
    fun setMemoryPreamble(preamble: String?)
    /** Switch the realtime model. */
    fun setModel(model: String)
    /** Inject a system-role conversation item. */
    fun injectSystemContext(text: String)
    /** Inject a user-role text turn. */
    fun injectUserTurn(text: String)
    /** Attach an image to the live conversation. */
    fun includeImage(imageUrl: String, prompt: String?)
    /** Send a video frame to the realtime model. */
    fun sendVideoFrame(frame: ByteArray, mimeType: String)

    // ── History mirror ──
    fun conversationHistory(limit: UInt): List<RealtimeTurn>
    fun appendHistory(turn: RealtimeTurn)
    /**
     * Takes a whole list of turns, unlike appendHistory, which takes one.
     */
    fun replaceHistory(turns: List<RealtimeTurn>)
    fun clearHistory()

    // ── Tool result ──
    fun submitToolResult(callId: String, name: String, output: String, isError: Boolean, durationMs: Long)

    // ── Provider-neutral lifecycle ──
    /** Open the session. Returns an error message string if connecting failed, else null. */
    suspend fun connect(replay: Boolean): String?
    /** Close the session. */
    fun disconnect()

    // ── Context compaction ──
    /** Apply a summary produced by a summarizer. */
    fun submitCompacted(summaryText: String)

    /** Cancel a pending compaction. */
    fun cancelCompaction()

    /**
     * Empty companion, so extension functions can be called on the interface name.
     */
    companion object
}
