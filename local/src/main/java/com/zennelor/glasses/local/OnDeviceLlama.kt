/*
 * The JNI binding of the llama.cpp runtime: one loaded model and its context per handle. The
 * native library is loaded when the object is first used.
 */
package com.zennelor.glasses.local

/** JNI entry points of `libzennelor_llama` (JniLlamaSession is their only caller). */
object OnDeviceLlama {

    init {
        System.loadLibrary("zennelor_llama")
    }

    /** Receives generated pieces as raw bytes; a piece may end inside a UTF-8 sequence. */
    fun interface PieceSink {
        fun onPiece(piece: ByteArray)
    }

    /**
     * Loads the GGUF model at [modelPath] with a context of [nCtx] tokens; returns the handle.
     * Throws a RuntimeException on failure; its message starts with `cpu_unsupported` when this
     * processor cannot run the runtime.
     */
    @JvmStatic external fun nativeLoad(modelPath: String, nCtx: Int): Long

    /** Renders OpenAI-shape [messagesJson] and [toolsJson] with the model's chat template. */
    @JvmStatic external fun nativeApplyTemplate(h: Long, messagesJson: String, toolsJson: String): String

    /**
     * Continues [prompt] (reusing the context's common prefix) for at most [maxTokens] tokens,
     * streaming pieces to [sink]; fills [statsOut] with prompt, reused and generated token counts.
     * Throws RuntimeException("aborted") when [nativeCancel] stopped it.
     */
    @JvmStatic external fun nativeGenerate(
        h: Long,
        prompt: String,
        stops: Array<String>,
        maxTokens: Int,
        temperature: Float,
        sink: PieceSink?,
        statsOut: IntArray,
    ): String

    /** Asks a [nativeGenerate] in flight on [h] to stop; callable from any thread. */
    @JvmStatic external fun nativeCancel(h: Long)

    /** Writes the context state of [h] to [path]; false when it could not. */
    @JvmStatic external fun nativeSaveState(h: Long, path: String): Boolean

    /** Restores the context state of [h] from [path]; the tokens restored, 0 or less on failure. */
    @JvmStatic external fun nativeLoadState(h: Long, path: String): Int

    /** Frees [h]; it must not be used afterwards. */
    @JvmStatic external fun nativeFree(h: Long)
}
