/*
 * Wraps a native llama model handle as a LlamaSession, forwarding every call to OnDeviceLlama with
 * the handle loaded at construction. generate adds timing around the native call, using the first
 * streamed piece to split prompt time from generation time. It also copies token counts out of a
 * stats array that the native call fills.
 */
package com.zennelor.glasses.local

/** Production [LlamaSession]: one loaded model + its context behind the JNI
 * library. [close] frees the native handle.
 */
class JniLlamaSession(modelPath: String, nCtx: Int) : LlamaSession {
    /**
     * The handle is created once here and released only by close; every method passes it through,
     * so none should be called after close.
     */
    private val handle: Long = OnDeviceLlama.nativeLoad(modelPath, nCtx)

    /** Renders the messages and tools with the model's chat template. */
    override fun applyTemplate(messagesJson: String, toolsJson: String): String =
        OnDeviceLlama.nativeApplyTemplate(handle, messagesJson, toolsJson)

    /**
     * Plain-text continuation of the prepared prompt at [CONVERSATION_TEMP],
     * with no stop strings. Prompt time runs until the first streamed piece
     * (or the end, if nothing was streamed).
     */
    override fun generate(prompt: String, maxTokens: Int, onPiece: ((ByteArray) -> Unit)?): LlamaGenResult {
        // Filled by the native call and read below as 0 prompt tokens, 1 reused tokens, 2
        // generated tokens.
        val stats = IntArray(3)
        val t0 = System.nanoTime()
        var t1 = 0L
        // A sink exists only when a callback is given; it stamps t1 on the first piece and
        // forwards every piece unchanged.
        val sink = onPiece?.let {
            OnDeviceLlama.PieceSink { piece ->
                if (t1 == 0L) t1 = System.nanoTime()
                it(piece)
            }
        }
        val text = OnDeviceLlama.nativeGenerate(
            h = handle,
            prompt = prompt,
            stops = Array(0) { _: Int -> "" },
            maxTokens = maxTokens,
            temperature = CONVERSATION_TEMP,
            sink = sink,
            statsOut = stats,
        )
        val t2 = System.nanoTime()
        // With no streamed piece, t1 falls to t2, so all elapsed time counts as prompt time and
        // generateSeconds is 0. For example, t0 = 0 and t2 = 2e9 ns give promptSeconds 2.0.
        if (t1 == 0L) t1 = t2
        return LlamaGenResult(
            text = text,
            promptTokens = stats[0],
            reusedTokens = stats[1],
            generatedTokens = stats[2],
            promptSeconds = (t1 - t0) / 1e9,
            generateSeconds = (t2 - t1) / 1e9,
        )
    }

    override fun cancel() = OnDeviceLlama.nativeCancel(handle)

    override fun saveState(path: String): Boolean = OnDeviceLlama.nativeSaveState(handle, path)

    override fun loadState(path: String): Int = OnDeviceLlama.nativeLoadState(handle, path)

    override fun close() {
        OnDeviceLlama.nativeFree(handle)
    }

    private companion object {
        /** Sampling temperature for a conversation turn. */
        const val CONVERSATION_TEMP = 0.2f
    }
}
