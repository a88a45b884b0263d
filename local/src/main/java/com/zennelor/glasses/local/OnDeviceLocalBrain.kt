/*
 * Runs chat turns against a locally loaded language model and lets the model call tools between
 * generations. A single mutex serializes warm-up, prefix prefill, turns, greetings and history
 * clearing, so the lazily created session and the committed message history are never touched
 * concurrently. Each turn rebuilds the whole prompt from the system message, the trimmed history
 * and the turn's new records, generates, and either returns prose or runs the requested tools and
 * generates again. Prefix prefill can save the model state after the system prompt to a file next
 * to the model and restore it on a later launch.
 */
package com.zennelor.glasses.local

import android.util.Log
import com.zennelor.glasses.core.assistant.LocalBrainStats
import com.zennelor.glasses.core.assistant.LocalBrainTool
import com.zennelor.glasses.core.assistant.LocalModelRequirement
import com.zennelor.glasses.core.assistant.LocalTurnBrain
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * [LocalTurnBrain] backed by on-device inference via [LlamaSession].
 *
 * The tool-call loop lives HERE: generate → if the model called a tool, run it
 * through the [execute] callback → generate again, up to [TOOL_LOOP_CAP]
 * rounds. Conversation state is kept as OpenAI-shape messages, rendered
 * through the session's chat template every round; [clearHistory] drops it.
 */
class OnDeviceLocalBrain(
    private val spec: LocalModelSpec,
    /** The model file to load; null or missing means the model isn't installed. */
    private val modelFile: File?,
    /** Free device RAM in MB — the fit gate refuses a model that can't load. */
    private val availableMbProvider: (() -> Long)?,
    private val sessionFactory: (modelPath: String, nCtx: Int) -> LlamaSession =
        { path, nCtx -> JniLlamaSession(path, nCtx) },
) : LocalTurnBrain {

    companion object {
        private const val TAG = "OnDeviceLocalBrain"
        /** Tool rounds per turn before we give up. */
        const val TOOL_LOOP_CAP = 8

        /** Generation cap per round. */
        const val MAX_TOKENS = 512

        /**
         * Cache-identity salt mixed into the state cache file name, so state
         * files written with a different salt never match.
         */
        const val ENGINE_STATE_SALT = "a4107133a-kv1"
    }

    // Lenient parser used only to read tool parameter schemas; unknown keys and loose JSON are
    // accepted rather than rejected.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Committed conversation. Touched only with the mutex held. */
    private val history = mutableListOf<JsonObject>()

    // Guards both history and session; every public entry point takes it before touching either.
    private val mutex = Mutex()
    private var session: LlamaSession? = null

    override suspend fun warmUp() {
        // Loads the model eagerly, so a missing file, a memory shortfall or an engine failure
        // surfaces here instead of on the first turn.
        mutex.withLock { ensureSessionLocked() }
    }

    override suspend fun prefillPrefix(instructions: String, tools: List<LocalBrainTool>) {
        mutex.withLock {
            // Only while the conversation is empty.
            if (history.isNotEmpty()) return@withLock
            // Best effort: any failure here is swallowed.
            runCatching {
                val s = ensureSessionLocked()
                // Template rendering of the system message and tool list alone, the same system
                // message and tools that each turn's prompt begins with.
                val prompt = s.applyTemplate(JsonArray(listOf(systemMessage(instructions))).toString(), toolsJson(tools))
                // Null when there is no model file, in which case the prefix is still prefilled
                // but nothing is restored or saved.
                val cache = stateCacheFile(prompt)
                // Try to restore the prefix state saved by an earlier launch.
                if (cache != null && cache.isFile) {
                    val t0 = System.currentTimeMillis()
                    // A thrown load counts as -1, so any non-positive count is treated as a failed
                    // restore.
                    val n = runCatching { s.loadState(cache.absolutePath) }.getOrDefault(-1)
                    if (n > 0) {
                        Log.i(TAG, "prefix KV restored ($n tokens, " +
                            "${cache.length() / 1_000_000} MB) in ${System.currentTimeMillis() - t0}ms")
                        return@runCatching
                    }
                    // A cache that exists but doesn't restore is deleted, then the code falls
                    // through to a fresh prefill and a new save.
                    cache.delete()
                }
                // Prefill the prefix with a one-token throwaway generation.
                generateCancellable(s, prompt, maxTokens = 1, onPiece = null)
                // Snapshot the prefilled state for the next launch.
                cache?.let {
                    it.parentFile?.mkdirs()
                    // A thrown save counts as false, which skips the log and leaves older cache
                    // files in place.
                    if (runCatching { s.saveState(it.absolutePath) }.getOrDefault(false)) {
                        Log.i(TAG, "prefix KV saved (" +
                            "${it.length() / 1_000_000} MB) → ${it.name}")
                        // Pruning runs only after a successful save, so a failed save never leaves
                        // the model with no cache at all.
                        pruneStaleStateCaches(it)
                    }
                }
            }
        }
    }

    /** State cache file next to the model file, named by the model id and a
     *  hash over the model id, the full prompt and [ENGINE_STATE_SALT]. */
    private fun stateCacheFile(prompt: String): File? {
        val dir = modelFile?.parentFile?.resolve("kvcache") ?: return null
        val tag = MessageDigest.getInstance("SHA-256").let { d ->
            d.update(spec.id.toByteArray())
            d.update(prompt.toByteArray())
            d.update(ENGINE_STATE_SALT.toByteArray())
            // The 32-byte digest becomes 64 hex characters; only the first 16 are kept in the file
            // name.
            d.digest().joinToString("") { "%02x".format(it) }.take(16)
        }
        // Any change to the model id, the instructions, the tools or the salt gives a different
        // name, so an old file is never loaded for a new prompt.
        return dir.resolve("${spec.id}-${tag}.kv")
    }

    /** Delete this model's other state cache files, keeping [keep]. */
    private fun pruneStaleStateCaches(keep: File) {
        // Only files in the same directory whose names start with this model's id plus a hyphen
        // and end in .kv are removed.
        keep.parentFile?.listFiles()?.forEach { f ->
            if (f != keep && f.name.startsWith("${spec.id}-") && f.name.endsWith(".kv")) {
                f.delete()
            }
        }
    }

    override suspend fun runTurn(
        instructions: String,
        userText: String,
        tools: List<LocalBrainTool>,
        execute: suspend (name: String, argsJson: String) -> String,
        onToolCalled: (name: String, argsJson: String) -> Unit,
        onToolResult: (name: String, result: String) -> Unit,
        onReplyChunk: (text: String) -> Unit,
        onStats: (LocalBrainStats) -> Unit,
    ): String? = mutex.withLock {
        // Holding the mutex for the whole turn means a clearHistory or another turn waits until
        // this one finishes.
        runTurnLocked(instructions, userText, tools, execute, onToolCalled, onToolResult, onReplyChunk, onStats)
    }

    override suspend fun composeGreeting(instructions: String, prompt: String?, tools: List<LocalBrainTool>): String? =
        mutex.withLock {
            val line = prompt ?: "Greet the user in one short spoken sentence."
            try {
                // Tool calls made during the greeting get the fixed result "ok" and nothing is
                // executed.
                runTurnLocked(instructions, "(the user just woke you — greet them) $line", tools,
                    execute = { _, _ -> "ok" }, onToolCalled = { _, _ -> }, onToolResult = { _, _ -> },
                    onReplyChunk = { }, onStats = { },
                )
            } finally {
                // Whatever happened above, the greeting exchange never
                // stays in the conversation.
                history.clear()
            }
        }

    // Waits for any running turn, so the clear never lands in the middle of one.
    override suspend fun clearHistory() = mutex.withLock { history.clear() }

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
        val s = ensureSessionLocked()
        // Counts summed over the turn's rounds.
        var promptTokens = 0; var cachedTokens = 0; var genTokens = 0; var promptSec = 0.0; var genSec = 0.0
        // Trimming happens before this turn's records exist, so only older history is dropped.
        trimHistoryToBudget()
        // This turn's new records (user line, assistant tool-calls, tool
        // results) — folded into history however the turn ends.
        val additions = mutableListOf<JsonObject>()
        additions += buildJsonObject { put("role", "user"); put("content", userText) }
        try {
            // repeat is inline, so the return statements inside exit runTurnLocked directly;
            // falling out after TOOL_LOOP_CAP rounds means the model kept calling tools.
            repeat(TOOL_LOOP_CAP) {
                currentCoroutineContext().ensureActive()
                // The full prompt is re-rendered every round; additions grows with each round's
                // tool calls and results.
                val messages = listOf(systemMessage(instructions)) + history + additions
                val prompt = s.applyTemplate(JsonArray(messages).toString(), toolsJson(tools))
                // Generated text streams to onReplyChunk through the pump.
                val pump = StreamingReplyPump(onReplyChunk)
                val gen = generateCancellable(s, prompt, MAX_TOKENS) { pump.feed(it) }
                pump.finish()
                // Totals accumulate across rounds, e.g. two rounds reusing 0 and 300 tokens give
                // cachedTokens 300 and the "warm" label.
                promptTokens += gen.promptTokens; cachedTokens += gen.reusedTokens
                genTokens += gen.generatedTokens; promptSec += gen.promptSeconds; genSec += gen.generateSeconds
                val resp = QwenToolCalls.parse(gen.text)

                // No tool calls means this round is the final answer.
                if (resp.calls.isEmpty()) {
                    val reply = resp.prose
                    // Stats are reported only on this path; the loop cap and exceptions end the
                    // turn without onStats.
                    onStats(LocalBrainStats(promptTokens, genTokens, promptSec, genSec,
                        cachedTokens, if (cachedTokens > 0) "warm" else "cold"))
                    // An empty reply returns null and adds no assistant record, though the user
                    // line is still committed by the finally block.
                    if (reply.isEmpty()) return null
                    additions += buildJsonObject { put("role", "assistant"); put("content", reply) }
                    return reply
                }

                val callsJson = resp.calls.map { call ->
                    buildJsonObject {
                        put("type", "function")
                        // Ids are generated locally so each tool result record can point back to
                        // its call through tool_call_id.
                        put("id", "local_${UUID.randomUUID()}")
                        putJsonObject("function") { put("name", call.name); put("arguments", call.argsJson) }
                    }
                }
                additions += buildJsonObject {
                    put("role", "assistant")
                    put("tool_calls", JsonArray(callsJson))
                    if (resp.prose.isNotEmpty()) put("content", resp.prose)
                }
                // Iterates the built records rather than resp.calls so the id written into the
                // result matches the one in the assistant record.
                for (tc in callsJson) {
                    val id = tc["id"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    val fn = tc["function"]?.jsonObject
                    val name = fn?.get("name")?.jsonPrimitive?.contentOrNull.orEmpty()
                    // A missing arguments value is passed to the callbacks as an empty JSON
                    // object.
                    val argsJson = fn?.get("arguments")?.jsonPrimitive?.contentOrNull ?: "{}"
                    onToolCalled(name, argsJson)
                    val result = execute(name, argsJson)
                    onToolResult(name, result)
                    additions += buildJsonObject {
                        put("role", "tool")
                        put("tool_call_id", id)
                        put("name", name)
                        put("content", result)
                    }
                }
            }
            return null // loop cap hit
        } finally {
            // Runs on success, loop cap, exceptions and cancellation alike, so a turn interrupted
            // between tool rounds keeps its partial exchange in history.
            history += additions
        }
    }

    /**
     * Run one generation on [Dispatchers.IO], bound to the caller's coroutine
     * scope: when the scope ends or is cancelled, [LlamaSession.cancel] is
     * called so the native loop stops.
     *
     * A generate that failed with "aborted" after the caller was cancelled
     * surfaces as a [CancellationException] rather than as a failure.
     */
    private suspend fun generateCancellable(s: LlamaSession, prompt: String, maxTokens: Int,
        onPiece: ((ByteArray) -> Unit)?): LlamaGenResult = coroutineScope {
        val canceller = launch {
            try {
                awaitCancellation()
            } finally {
                s.cancel()   // job cancelled OR scope done → abort native loop
            }
        }
        try {
            withContext(Dispatchers.IO) {
                try {
                    s.generate(prompt, maxTokens, onPiece)
                } catch (t: RuntimeException) {
                    // Only an "aborted" failure seen after this coroutine became inactive is
                    // turned into cancellation; the same message while still active is rethrown as
                    // a real failure.
                    if (t.message == "aborted" && !currentCoroutineContext().isActive) {
                        throw CancellationException("generation aborted by barge-in")
                    }
                    throw t
                }
            }
        } finally {
            // Ends the waiting child so coroutineScope can complete instead of suspending forever.
            canceller.cancel()
        }
    }

    private fun ensureSessionLocked(): LlamaSession {
        // The session is created once and reused for every later call.
        session?.let { return it }
        val file = modelFile
        if (file == null || !file.isFile) {
            // Model not installed yet.
            throw LocalModelRequiredException(
                message = "model file missing for ${spec.id}: ${file?.path}",
                spokenMessage = "The ${spec.displayName} model isn't on this phone yet. " +
                    "Download it in the app first.",
                modelId = spec.id,
                requirementReason = LocalModelRequirement.Reason.NotDownloaded,
            )
        }
        availableMbProvider?.let { mem ->
            val available = mem()
            // With requiredMb 3000, 2500 available throws, while 3000 or more passes and 0 or less
            // falls through as unknown.
            if (available in 1 until spec.requiredMb)
                throw LocalModelRequiredException(
                    message = "device fit: ${spec.id} needs ~${spec.requiredMb}MB, ${available}MB available",
                    spokenMessage = "This phone doesn't have enough free memory for " +
                        "${spec.displayName}. Pick a smaller model in your dashboard.",
                    modelId = spec.id,
                    requirementReason = LocalModelRequirement.Reason.DoesNotFit,
                )
            // available <= 0 = unknown — let the load try.
        }
        Log.i(TAG, "loading ${spec.fileName} (nCtx=${spec.nCtx})…")
        val t0 = System.currentTimeMillis()
        val created = try {
            // Receives the model path and the spec's context size.
            sessionFactory(file.absolutePath, spec.nCtx)
        } catch (t: Throwable) {
            // Already-typed brain errors pass through unchanged.
            if (t is LocalBrainException || t is LocalModelRequiredException) throw t
            // Any other load failure is an engine failure, not a missing model.
            val spoken = if (t.message?.startsWith("cpu_unsupported") == true)
                "This phone's processor can't run local AI models. " +
                    "Pick a cloud model in your dashboard."
            else "The local AI engine failed to load on this phone."
            throw LocalBrainException(
                "engine load failed: ${t.message}",
                spokenMessage = spoken,
            )
        }
        Log.i(TAG, "model loaded in ${System.currentTimeMillis() - t0}ms")
        // Stored only after a successful load, so a failed load is retried on the next call.
        return created.also { session = it }
    }

    private fun systemMessage(instructions: String): JsonObject = buildJsonObject {
        put("role", "system")
        // The spec's suffix is appended to every system message, including the one used for the
        // cached prefix.
        put("content", instructions + spec.systemSuffix)
    }

    private fun toolsJson(tools: List<LocalBrainTool>): String {
        // An empty tool list renders as an empty JSON array.
        if (tools.isEmpty()) return "[]"
        return JsonArray(tools.map { t ->
            buildJsonObject {
                put("type", "function")
                putJsonObject("function") {
                    put("name", t.name)
                    put("description", t.description)
                    // A null or unparseable schema falls back to an object schema with no
                    // properties.
                    val params = t.schemaJson?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() }
                    if (params != null) {
                        put("parameters", params)
                    } else {
                        put("parameters", buildJsonObject {
                            put("type", "object")
                            putJsonObject("properties") { }
                        })
                    }
                }
            }
        }).toString()
    }

    /** Drop oldest records until the estimated history cost fits the model's
     *  context budget. */
    private fun trimHistoryToBudget() {
        var cost = history.sumOf(::messageCost)
        // Stops once the estimate fits or the history is empty, so a single oversized record is
        // dropped too.
        while (cost > spec.contextBudgetTokens && history.isNotEmpty()) {
            cost -= messageCost(history.removeAt(0))
        }
    }

    /** Rough token estimate: ~3 chars per token plus a fixed per-message
     *  overhead. */
    private fun messageCost(msg: JsonObject): Int {
        // Tool result records count only their content; assistant tool-call records add each
        // call's name and arguments length.
        var chars = (msg["content"]?.jsonPrimitive?.contentOrNull?.length ?: 0)
        (msg["tool_calls"] as? JsonArray)?.forEach { tc ->
            val fn = tc.jsonObject["function"]?.jsonObject
            chars += (fn?.get("name")?.jsonPrimitive?.contentOrNull?.length ?: 0)
            chars += (fn?.get("arguments")?.jsonPrimitive?.contentOrNull?.length ?: 0)
        }
        // Integer division, e.g. a 90-character message costs 90 / 3 + 8 = 38 and an empty one
        // costs 8.
        return chars / 3 + 8
    }
}
