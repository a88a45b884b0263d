/*
 * Contract a model runtime implements: template rendering, a generate pass that returns its result
 * with optional byte streaming, cancel, state save and restore, and close.
 */
package com.zennelor.glasses.local

/**
 * The native llama.cpp session seam.
 *
 * One [generate] call = one prompt pass.
 *
 * @param maxTokens hard generation cap.
 * @param onPiece raw piece bytes as they decode — may split a multi-byte
 *   scalar; the caller owns the pending-UTF-8 carry.
 */
interface LlamaSession : AutoCloseable {
    /** Renders [messagesJson] and [toolsJson] into a prompt string. */
    fun applyTemplate(messagesJson: String, toolsJson: String): String

    /**
     * Returns the text, token counts and timings of the pass; requested pieces arrive through
     * onPiece before it returns.
     */
    fun generate(prompt: String, maxTokens: Int, onPiece: ((ByteArray) -> Unit)?): LlamaGenResult

    /** Asks a [generate] in flight to stop. */
    fun cancel()

    /** Saves this session's state to [path]; returns whether it was saved. */
    fun saveState(path: String): Boolean

    /** Restores session state from [path]. */
    fun loadState(path: String): Int

    override fun close()
}
