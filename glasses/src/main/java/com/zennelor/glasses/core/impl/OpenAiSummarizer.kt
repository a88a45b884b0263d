package com.zennelor.glasses.core.impl

import android.util.Log
import com.zennelor.glasses.core.RealtimeTurn
import com.zennelor.glasses.core.assistant.Turn
import com.zennelor.glasses.core.compactionDefaultModel
import com.zennelor.glasses.core.compactionRequestBody
import com.zennelor.glasses.core.chatCompletionContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The real summarizer: a single OpenAI-compatible, NON-streaming ChatCompletions call over the host's
 * compaction request body ([compactionRequestBody]), using the gateway auth.
 * Returns the summary text, or null when there is nothing to summarize, no token, or the call fails.
 *
 * @param chatCompletionsUrl the full `…/chat/completions` URL.
 * @param authToken  returns the current bearer; not cached; null → no summary.
 * @param model      model id; defaults to the host's compaction default model.
 * @param projectKey optional project key passed along with the gateway auth.
 */
public class OpenAiSummarizer(
    private val chatCompletionsUrl: String,
    private val authToken: () -> String?,
    private val model: String = DEFAULT_MODEL,
    private val projectKey: String? = null,
    private val http: OkHttpClient = OkHttpClient(),
) {
    /**
     * Blocking OkHttp execute() runs here, so the whole call is moved onto the IO dispatcher.
     */
    public suspend fun summarize(turns: List<Turn>): String? = withContext(Dispatchers.IO) {
        if (turns.isEmpty()) return@withContext null
        // The token is read fresh on each call; without one, no request is sent.
        val token = authToken() ?: return@withContext null
        // Map the host-owned Turns to the host's realtime transcript IR, then build the
        // ChatCompletions body via the shared helper.
        val body = compactionRequestBody(model, turns.map { it.toRealtimeTurn() })
        val request = applyGatewayAuth(Request.Builder().url(chatCompletionsUrl), token, projectKey)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // Network or I/O exceptions become null instead of propagating, so a failed summary never
        // throws to the caller.
        val response = runCatching { http.newCall(request).execute() }.getOrNull() ?: return@withContext null
        // use closes the response on every return path, including the early nulls.
        response.use { resp ->
            if (!resp.isSuccessful) {
                // A non-2xx status is logged and returns null; no retry happens here.
                Log.w(TAG, "summarizer HTTP ${resp.code} — falling back to drop-oldest for this compaction")
                return@withContext null
            }
            // A missing body also counts as failure.
            val raw = runCatching { resp.body?.string() }.getOrNull() ?: return@withContext null
            chatCompletionContent(raw)
        }
    }

    private fun Turn.toRealtimeTurn(): RealtimeTurn = when (this) {
        is Turn.UserText -> RealtimeTurn.UserText(text, timestampMs)
        is Turn.AssistantText -> RealtimeTurn.AssistantText(text, timestampMs)
        is Turn.ToolInvocation -> RealtimeTurn.ToolCall(name, callId, argsJson, timestampMs)
        is Turn.ToolReturn -> RealtimeTurn.ToolResult(callId, output, timestampMs)
    }

    public companion object {
        private const val TAG = "OpenAiSummarizer"
        /**
         * Resolved once, when the companion object initializes.
         */
        internal val DEFAULT_MODEL: String = compactionDefaultModel()
    }
}
