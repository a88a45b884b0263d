/*
 * Sends chat-completion requests to a hosted gateway and keeps a running conversation history, so
 * each turn builds on the ones before it. Every public operation takes one Mutex, which means
 * history is read or changed by only one of them at a time. runTurn and composeGreeting both hand
 * off to runTurnLocked. That loop builds the system message plus history plus the turn's messages,
 * streams a reply, runs any tool calls through the caller's execute callback, and re-prompts until
 * the model answers in plain text or the loop cap is reached. Streaming reads server-sent event
 * lines and emits spoken text sentence by sentence with think blocks held back, while tool-call
 * fragments are collected by index. Before a request is built, the code waits briefly for an auth
 * token from the backing.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.assistant.LocalBrainStats
import com.zennelor.glasses.core.assistant.LocalBrainTool
import com.zennelor.glasses.core.assistant.LocalTurnBrain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Hosted [LocalTurnBrain]: posts chat-completions to the gateway at
 * [AssistantBacking.chatCompletionsUrl], keeping the conversation history across turns.
 */
class HostedLocalBrain(
    private val model: String,
    private val backing: AssistantBacking,
) : LocalTurnBrain {

    /**
     * OkHttp applies the read timeout to each socket read, not to the whole response, so a long
     * streamed reply only fails if the gateway goes silent for READ_TIMEOUT_SECONDS (120 s).
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
    /**
     * Lenient parsing lets slightly non-standard gateway chunks still parse; chunks that fail
     * anyway are skipped by the callers.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    // Retained across turns. The system prompt is prepended per call, never stored.
    private val history = mutableListOf<JsonObject>()
    /**
     * Guards history across prefillPrefix, runTurn, composeGreeting and clearHistory; it is not
     * reentrant, which is why the turn body lives in runTurnLocked.
     */
    private val mutex = Mutex()

    override suspend fun warmUp() { /* nothing local to load */ }

    override suspend fun prefillPrefix(instructions: String, tools: List<LocalBrainTool>) {
        // Holding the lock keeps this request from interleaving with a turn that is already
        // changing history.
        mutex.withLock {
            // Only with an empty history: a best-effort one-token request carrying the
            // system prompt and tools. Failures are ignored.
            if (history.isNotEmpty()) return
            // max_tokens is 1 and the returned message is discarded; history is not touched, so a
            // later runTurn still sees it empty.
            kotlin.runCatching { post(listOf(systemMessage(instructions)), tools, maxTokensOverride = 1) }
        }
    }

    /**
     * Returns the final reply text, or null when the reply is empty or the tool loop hits its cap;
     * gateway and tool errors propagate to the caller.
     */
    override suspend fun runTurn(
        instructions: String,
        userText: String,
        tools: List<LocalBrainTool>,
        execute: suspend (String, String) -> String,
        onToolCalled: (String, String) -> Unit,
        onToolResult: (String, String) -> Unit,
        onReplyChunk: (String) -> Unit,
        onStats: (LocalBrainStats) -> Unit,
    ): String? = mutex.withLock {
        runTurnLocked(
            instructions, userText, tools, execute,
            onToolCalled, onToolResult, onReplyChunk, onStats,
        )
    }

    override suspend fun composeGreeting(
        instructions: String,
        prompt: String?,
        tools: List<LocalBrainTool>,
    ): String? = mutex.withLock {
        // A null prompt falls back to a fixed one-sentence greeting request.
        val nudge = prompt ?: "Greet the user in one short spoken sentence."
        try {
            // Tools are offered, but execute answers every call with an empty string and all
            // callbacks are no-ops, so only the returned string matters.
            runTurnLocked(
                instructions = instructions,
                userText = "(the user just woke you — greet them) $nudge",
                tools = tools,
                execute = { _, _ -> "" },
                onToolCalled = { _, _ -> },
                onToolResult = { _, _ -> },
                onReplyChunk = { },
                onStats = { },
            )
        } finally {
            // Clears the whole history, including the synthetic wake-up message, on success and on
            // failure alike.
            history.clear()
        }
    }

    override suspend fun clearHistory() { mutex.withLock { history.clear() } }

    /**
     * The turn body. Split out so [composeGreeting] can run it inside the same lock
     * (Mutex is not reentrant, so calling [runTurn] there would deadlock). Callers hold the lock.
     */
    private suspend fun runTurnLocked(
        instructions: String,
        userText: String,
        tools: List<LocalBrainTool>,
        execute: suspend (String, String) -> String,
        onToolCalled: (String, String) -> Unit,
        onToolResult: (String, String) -> Unit,
        onReplyChunk: (String) -> Unit,
        onStats: (LocalBrainStats) -> Unit,
    ): String? {
        // Start of the wall-clock time reported to onStats in seconds.
        val wallStart = System.currentTimeMillis()
        // These counters sum usage over every gateway call in the turn, tool rounds included.
        var promptTokens = 0; var cachedTokens = 0; var genTokens = 0

        // Trimming happens before this turn's messages are added, so the current turn is never
        // cut, and history can sit above budget until the next turn.
        trimHistoryToBudget()
        // The turn's messages stay out of history until the finally block decides what to keep.
        val turnMessages = mutableListOf<JsonObject>(
            buildJsonObject { put("role", "user"); put("content", userText) },
        )
        try {
            // At most TOOL_LOOP_CAP (8) gateway calls; return@repeat moves on to the next call and
            // return leaves the function.
            repeat(TOOL_LOOP_CAP) {
                // Stops between rounds once the coroutine is cancelled; cancellation mid-request
                // is handled inside postStreaming.
                currentCoroutineContext().ensureActive()
                // The system message is rebuilt on each call. Example: 4 history messages plus the
                // user message and one finished tool round (assistant plus 1 tool result) gives 1
                // + 4 + 3 = 8 messages.
                val messages = listOf(systemMessage(instructions)) + history + turnMessages
                val streamed = postStreaming(messages, tools, onReplyChunk)
                // usage stays null when the stream carried no usage chunk; the counters then add
                // nothing for that call.
                streamed.usage?.let {
                    promptTokens += it.prompt; cachedTokens += it.cached; genTokens += it.completion
                }

                if (streamed.toolCalls.isNotEmpty()) {
                    // Sorted by stream index so execution order matches the model's order.
                    // Example: indices 1 then 0 in the map run as 0 then 1.
                    val toolCallArray = streamed.toolCalls.entries.sortedBy { it.key }.map { (_, tc) ->
                        buildJsonObject {
                            put("type", "function")
                            // A call streamed with no id gets a random one; the matching tool
                            // message below reads it back from this object, so the two ids agree.
                            put("id", tc.id.ifEmpty { UUID.randomUUID().toString() })
                            putJsonObject("function") {
                                // Empty arguments become "{}" so the tool always receives a JSON
                                // object string.
                                put("name", tc.name); put("arguments", tc.args.ifEmpty { "{}" })
                            }
                        }
                    }
                    turnMessages.add(buildJsonObject {
                        put("role", "assistant")
                        put("tool_calls", JsonArray(toolCallArray))
                        // streamed.content here is raw, so any think text the model emitted
                        // alongside tool calls is kept in history.
                        if (streamed.content.isNotEmpty()) put("content", streamed.content)
                    })
                    // Tools run one after another. If execute throws, the round is left with fewer
                    // results than calls, and the finally block drops it.
                    for (call in toolCallArray) {
                        val id = call["id"]?.jsonPrimitive?.contentOrNull ?: ""
                        val fn = call["function"]?.jsonObject
                        val name = fn?.get("name")?.jsonPrimitive?.contentOrNull ?: ""
                        val args = fn?.get("arguments")?.jsonPrimitive?.contentOrNull ?: "{}"
                        onToolCalled(name, args)
                        val result = execute(name, args)
                        onToolResult(name, result)
                        turnMessages.add(buildJsonObject {
                            put("role", "tool"); put("tool_call_id", id); put("content", result)
                        })
                    }
                    // Re-prompt so the model reads the tool results.
                    return@repeat
                }

                // The spoken chunks already went out during streaming; this cleaned text is what
                // gets stored and returned.
                val content = stripThink(streamed.content).trim()
                // Stats are reported only on the round that produced a text answer, not when the
                // cap is hit or an error is thrown.
                onStats(LocalBrainStats(
                    promptTokens, genTokens, 0.0,
                    (System.currentTimeMillis() - wallStart) / 1000.0, cachedTokens, "hosted",
                ))
                // An empty answer is not stored, so history then ends with the user message or the
                // last tool results.
                if (content.isNotEmpty()) {
                    turnMessages.add(buildJsonObject { put("role", "assistant"); put("content", content) })
                }
                // An answer that is only whitespace or a think block becomes null.
                return content.takeIf { it.isNotEmpty() }
            }
            return null // tool-loop cap hit
        } finally {
            // The turn's messages join the history, also when the turn failed, except a tool
            // round that did not get all its results.
            val lastCalls = turnMessages.indexOfLast { it["tool_calls"] is JsonArray }
            val callCount = (turnMessages.getOrNull(lastCalls)?.get("tool_calls") as? JsonArray)?.size ?: 0
            if (lastCalls >= 0 && turnMessages.size - 1 - lastCalls < callCount) {
                turnMessages.subList(lastCalls, turnMessages.size).clear()
            }
            // Whatever survives, even just the user message, becomes history for the next turn.
            history.addAll(turnMessages)
        }
    }

    /**
     * Drops the oldest history messages while the estimated token cost
     * (chars / 3 + 8 per message) exceeds [HISTORY_BUDGET_TOKENS].
     */
    private fun trimHistoryToBudget() {
        // Rough token estimate: content length plus tool-call name and argument lengths, divided
        // by 3, plus 8. Example: 300 characters of content costs 100 + 8 = 108.
        fun costOf(msg: JsonObject): Int {
            var chars = 0
            msg["content"]?.jsonPrimitive?.contentOrNull?.let { chars += it.length }
            (msg["tool_calls"] as? JsonArray)?.forEach { tc ->
                val fn = tc.jsonObject["function"]?.jsonObject
                chars += fn?.get("name")?.jsonPrimitive?.contentOrNull?.length ?: 0
                chars += fn?.get("arguments")?.jsonPrimitive?.contentOrNull?.length ?: 0
            }
            return chars / 3 + 8
        }
        var total = history.sumOf(::costOf)
        // Removes messages from the front (oldest first) until the estimate fits
        // HISTORY_BUDGET_TOKENS or history is empty.
        while (total > HISTORY_BUDGET_TOKENS && history.isNotEmpty()) {
            total -= costOf(history.removeAt(0))
            // Tool results left at the head after removal are dropped as well, so history never
            // opens with a tool message whose assistant tool_calls message is gone.
            while (history.firstOrNull()?.get("role")?.jsonPrimitive?.contentOrNull == "tool") {
                total -= costOf(history.removeAt(0))
            }
        }
    }

    /**
     * Accumulates one streamed response: raw content, tool-call fragments and the last usage seen.
     */
    private class StreamedTurn {
        var content: String = ""
        /**
         * Keyed by the tool call's stream index, because a call's name and arguments arrive over
         * several chunks.
         */
        val toolCalls: MutableMap<Int, ToolCallAcc> = mutableMapOf()
        var usage: Usage? = null
    }
    /**
     * The id is replaced when one arrives; name and arguments are concatenated fragment by
     * fragment.
     */
    private class ToolCallAcc { var id = ""; var name = ""; var args = "" }
    /**
     * Token counts from one response's usage chunk; missing fields are 0.
     */
    private data class Usage(val prompt: Int, val cached: Int, val completion: Int)

    /**
     * Streams one chat-completions call (SSE). Content deltas are accumulated and split on
     * sentence boundaries as they arrive — [onSentence] fires per sentence, with
     * `<think>…</think>` blocks kept out of it. Tool-call deltas are accumulated by index.
     */
    private suspend fun postStreaming(
        messages: List<JsonObject>,
        tools: List<LocalBrainTool>,
        onSentence: (String) -> Unit,
    ): StreamedTurn {
        /**
         * Streaming request, with the default MAX_TOKENS.
         */
        val request = buildRequest(messages, tools, maxTokensOverride = null, stream = true)
        return withContext(Dispatchers.IO) {
            val call = http.newCall(request)
            // OkHttp's blocking reads ignore coroutine cancellation, so cancel the call when
            // this scope is cancelled. The watcher is cancelled once the call is done.
            val watcher = launch {
                try { awaitCancellation() } finally { call.cancel() }
            }
            try { call.execute().use { resp ->
                if (!resp.isSuccessful) {
                    // The error body is cut to 300 characters; a failure while reading it leaves
                    // the message empty.
                    val err = kotlin.runCatching { resp.body?.string()?.take(300) }.getOrNull() ?: ""
                    throw HostedLocalBrainException("gateway ${resp.code}: $err")
                }
                val reader = resp.body?.source()
                    ?: throw HostedLocalBrainException("gateway response had no body")
                val out = StreamedTurn()
                // All content stays in `out.content`; only text outside think blocks is spoken.
                val sentenceBuf = StringBuilder()
                var inThink = false
                while (true) {
                    // Checks cancellation between lines; a cancelled call also breaks a blocked
                    // read through the watcher.
                    coroutineContext.ensureActive()
                    // A null line means the stream has ended without a [DONE] marker.
                    val line = reader.readUtf8Line() ?: break
                    // Lines without the "data: " prefix, such as blank event separators, are
                    // ignored.
                    if (!line.startsWith("data: ")) continue
                    val data = line.removePrefix("data: ")
                    // The [DONE] sentinel ends the stream even if more bytes would follow.
                    if (data == "[DONE]") break
                    // A chunk that is not a JSON object is skipped rather than failing the turn.
                    val chunk = kotlin.runCatching { json.parseToJsonElement(data).jsonObject }
                        .getOrNull() ?: continue
                    (chunk["usage"] as? JsonObject)?.let { u ->
                        val d = u["prompt_tokens_details"] as? JsonObject
                        // Each usage chunk overwrites the previous one; the cached count comes
                        // from prompt_tokens_details and defaults to 0.
                        out.usage = Usage(
                            u["prompt_tokens"]?.jsonPrimitive?.intOrNull ?: 0,
                            d?.get("cached_tokens")?.jsonPrimitive?.intOrNull ?: 0,
                            u["completion_tokens"]?.jsonPrimitive?.intOrNull ?: 0,
                        )
                    }
                    // Only the first choice is read; chunks without a delta, such as a usage-only
                    // chunk, stop here.
                    val delta = (chunk["choices"] as? JsonArray)?.firstOrNull()
                        ?.jsonObject?.get("delta")?.jsonObject ?: continue
                    val piece = delta["content"]?.jsonPrimitive?.contentOrNull
                    if (!piece.isNullOrEmpty()) {
                        // Raw content, think text included, is kept for history; sentenceBuf holds
                        // only what has not been spoken yet.
                        out.content += piece
                        sentenceBuf.append(piece)
                        // Inside a think block, swallow text until the close tag lands.
                        if (inThink) {
                            // Everything up to and including the close tag is discarded. Example:
                            // buffer "plan</think> Hi." keeps " Hi.", which the block below can
                            // then speak in the same pass.
                            val end = sentenceBuf.indexOf("</think>")
                            if (end >= 0) {
                                sentenceBuf.delete(0, end + "</think>".length)
                                inThink = false
                            }
                        }
                        if (!inThink) {
                            // A tag split across chunks, such as "<thi" then "nk>", is found once
                            // both halves are in the buffer; "<thi" has no terminator, so it is
                            // not spoken early.
                            val start = sentenceBuf.indexOf("<think>")
                            if (start >= 0) {
                                // Speak what precedes the block, then swallow it.
                                sentences(sentenceBuf.substring(0, start))
                                    .forEach(onSentence)
                                sentenceBuf.delete(0, start + "<think>".length)
                                inThink = true
                            } else {
                                // Emits every complete sentence; an unfinished remainder stays
                                // buffered for the next delta.
                                while (true) {
                                    val sentence = popCompleteSentence(sentenceBuf) ?: break
                                    onSentence(sentence)
                                }
                            }
                        }
                    }
                    (delta["tool_calls"] as? JsonArray)?.forEach { tcEl ->
                        val tc = tcEl.jsonObject
                        // A fragment with no index is merged into call 0.
                        val idx = tc["index"]?.jsonPrimitive?.intOrNull ?: 0
                        val acc = out.toolCalls.getOrPut(idx) { ToolCallAcc() }
                        // A later id replaces an earlier one, while name and argument pieces are
                        // appended.
                        tc["id"]?.jsonPrimitive?.contentOrNull?.let { acc.id = it }
                        tc["function"]?.jsonObject?.let { fn ->
                            fn["name"]?.jsonPrimitive?.contentOrNull?.let { acc.name += it }
                            fn["arguments"]?.jsonPrimitive?.contentOrNull?.let { acc.args += it }
                        }
                    }
                }
                // Tail: an unterminated remainder (no trailing punctuation) is still speech.
                if (!inThink) {
                    val tail = sentenceBuf.toString().trim()
                    if (tail.isNotEmpty()) onSentence(tail)
                }
                // The accumulated response is the result of withContext.
                out
            } } finally { watcher.cancel() } // call.execute() runs on Dispatchers.IO (withContext above)
        }
    }

    /** One non-streaming chat-completions call; returns the first choice's message. */
    private suspend fun post(
        messages: List<JsonObject>,
        tools: List<LocalBrainTool>,
        maxTokensOverride: Int? = null,
    ): JsonObject {
        // Non-streaming request; maxTokensOverride of 1 is what prefillPrefix passes.
        val request = buildRequest(messages, tools, maxTokensOverride, stream = false)
        return withContext(Dispatchers.IO) {
            val call = http.newCall(request)
            // Same cancellation bridge as in postStreaming: cancelling the coroutine cancels the
            // blocking call.
            val canceller = launch {
                try { awaitCancellation() } finally { call.cancel() }
            }
            try { call.execute().use { resp ->
                val body = kotlin.runCatching { resp.body?.string() }.getOrNull() ?: ""
                if (!resp.isSuccessful) {
                    throw HostedLocalBrainException("gateway ${resp.code}: ${body.take(300)}")
                }
                // A missing choices or message key, or an empty choices array, throws inside
                // runCatching and is reported as a malformed response.
                kotlin.runCatching {
                    json.parseToJsonElement(body).jsonObject["choices"]!!
                        .jsonArray.first().jsonObject["message"]!!.jsonObject
                }.getOrNull() ?: throw HostedLocalBrainException("malformed gateway response")
            } } finally { canceller.cancel() }
        }
    }

    /** Request body + URL + gateway auth. */
    private suspend fun buildRequest(
        messages: List<JsonObject>,
        tools: List<LocalBrainTool>,
        maxTokensOverride: Int?,
        stream: Boolean,
    ): Request {
        // Wait briefly for the gateway token rather than failing at once.
        val token = awaitAuthToken() ?: throw HostedLocalBrainException(
            "The managed gateway token isn't ready — connect to the simulator and try again."
        )
        // Chat-completions request body; the model name comes from the constructor and the
        // messages are sent in the given order.
        val body = buildJsonObject {
            put("model", model)
            put("messages", JsonArray(messages))
            // Example: prefillPrefix passes 1; runTurn calls send MAX_TOKENS, 512.
            put("max_tokens", maxTokensOverride ?: MAX_TOKENS)
            if (stream) {
                put("stream", true)
                // Ask for token usage in the stream.
                putJsonObject("stream_options") { put("include_usage", true) }
            }
            // The tools key is left out entirely when there are no tools.
            if (tools.isNotEmpty()) {
                put("tools", JsonArray(tools.map { t ->
                    buildJsonObject {
                        put("type", "function")
                        putJsonObject("function") {
                            put("name", t.name)
                            put("description", t.description)
                            // A missing or unparseable schema falls back to an object schema with
                            // no properties.
                            val schema = t.schemaJson?.let { kotlin.runCatching { json.parseToJsonElement(it) }.getOrNull() }
                            put("parameters", schema ?: buildJsonObject {
                                put("type", "object"); putJsonObject("properties") {}
                            })
                        }
                    }
                }))
            }
        }
        // The builder, token and backing's projectKey go to applyGatewayAuth, and its result is
        // built into the request.
        return applyGatewayAuth(
            Request.Builder()
                .url(backing.chatCompletionsUrl)
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE)),
            token, backing.projectKey,
        ).build()
    }

    /** Polls the backing for its auth token, waiting up to [timeoutMs] for it. */
    private suspend fun awaitAuthToken(timeoutMs: Long = 4000L, stepMs: Long = 200L): String? {
        // Polls once before each delay. With defaults, 200 ms steps up to 4000 ms gives 21 checks
        // over about 4 s before returning null.
        var waited = 0L
        while (true) {
            backing.authToken()?.let { return it }
            if (waited >= timeoutMs) return null
            delay(stepMs)
            waited += stepMs
        }
    }

    /** The system prompt; qwen3 models get a /no_think suffix. */
    private fun systemMessage(instructions: String) = buildJsonObject {
        put("role", "system")
        // The suffix is added only for model names starting with "local-qwen3".
        put("content", instructions + if (model.startsWith("local-qwen3")) " /no_think" else "")
    }

    companion object {
        /**
         * Default max_tokens per reply.
         */
        const val MAX_TOKENS = 512
        /**
         * Budget in costOf's estimated tokens, not real tokenizer counts.
         */
        const val HISTORY_BUDGET_TOKENS = 3584
        /**
         * Maximum gateway calls per turn, counting every tool round.
         */
        const val TOOL_LOOP_CAP = 8
        /**
         * Per-read timeout for the HTTP client, in seconds.
         */
        const val READ_TIMEOUT_SECONDS = 120L
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * Removes a `<think>…</think>` block from [text]; an opened but unclosed block drops
         * everything from its opening tag on.
         */
        internal fun stripThink(text: String): String {
            // Only the first block is removed, and the close tag is searched only after the open
            // tag. Example: "a<think>x</think>b" becomes "ab".
            val open = "<think>"
            val close = "</think>"
            val start = text.indexOf(open)
            if (start < 0) return text
            val end = text.indexOf(close, start)
            if (end < 0) return text.substring(0, start) // opened, truncated — drop the tail
            return text.substring(0, start) + text.substring(end + close.length)
        }

        /**
         * Pops one complete sentence off the front of [buf] (terminated by `.?!…` or a
         * newline), mutating [buf] to hold the remainder. Null when no sentence has
         * completed yet — the caller keeps accumulating deltas.
         */
        internal fun popCompleteSentence(buf: StringBuilder): String? {
            // The first terminator wins. Example: buffer "Hi. How" returns "Hi." and leaves "
            // How".
            for (i in buf.indices) {
                val c = buf[i]
                if (c == '\n' || c == '.' || c == '!' || c == '?' || c == '…') {
                    val sentence = buf.substring(0, i + 1).trim()
                    buf.delete(0, i + 1)
                    if (sentence.isNotEmpty()) return sentence
                    // Example: "\n\nHello." skips the two blank newline fragments and returns
                    // "Hello.".
                    return popCompleteSentence(buf) // blank fragment between terminators
                }
            }
            return null
        }

        /**
         * Splits [text] into speakable sentence chunks at `.?!…`/newlines — the tail without
         * terminal punctuation rides along as a final chunk.
         */
        internal fun sentences(text: String): List<String> {
            // Same terminators as popCompleteSentence, but the input is not changed. Example:
            // "Sure. One moment" gives ["Sure.", "One moment"].
            val out = mutableListOf<String>()
            val buf = StringBuilder()
            for (c in text) {
                buf.append(c)
                if (c == '\n' || c == '.' || c == '!' || c == '?' || c == '…') {
                    val s = buf.toString().trim()
                    if (s.isNotEmpty()) out.add(s)
                    buf.clear()
                }
            }
            val tail = buf.toString().trim()
            if (tail.isNotEmpty()) out.add(tail)
            return out
        }
    }

}
