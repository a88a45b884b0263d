package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.assistant.ReasoningEffort
import com.zennelor.glasses.core.assistant.Turn

/** Common control surface every provider runtime satisfies. */
public interface AssistantProviderRuntime {
    /**
     * Every member except sendVideoFrame, setAudioLevelsEnabled and injectSystemContext must be
     * implemented by each runtime.
     */
    public suspend fun start()

    public suspend fun connect()

    public suspend fun disconnect()

    public suspend fun stop()

    public suspend fun say(text: String)

    public suspend fun greet(prompt: String?)

    public suspend fun includeImage(uri: String, prompt: String?)

    /**
     * Forward a freshly-captured video frame to the model. Default no-op
     * for runtimes that don't take video input.
     */
    public suspend fun sendVideoFrame(frame: ByteArray, mimeType: String) {
        // default no-op
    }

    /** Enables or disables audio level reporting. Default no-op. */
    public fun setAudioLevelsEnabled(enabled: Boolean) {
        // default no-op
    }

    /**
     * Default no-op: a runtime that doesn't override this ignores the text.
     */
    public suspend fun injectSystemContext(text: String) {
        // default no-op
    }

    public suspend fun setReasoningEffort(effort: ReasoningEffort)

    public suspend fun setVoice(voice: String)

    public suspend fun setModel(model: String)

    public suspend fun updateInstructions(instructions: String)

    public suspend fun cancelSpeak()

    public fun conversationHistory(limit: Int): List<Turn>

    public fun clearHistory()

    public fun appendHistory(turn: Turn)

    public fun replaceHistory(turns: List<Turn>)
}
