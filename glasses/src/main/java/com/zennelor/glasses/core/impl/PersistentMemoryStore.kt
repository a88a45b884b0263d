package com.zennelor.glasses.core.impl

import android.util.Log
import com.zennelor.glasses.core.RealtimeTurn
import com.zennelor.glasses.core.assistant.Turn
import com.zennelor.glasses.core.memoryExtractRequestBody
import com.zennelor.glasses.core.memoryExtractedProfile
import com.zennelor.glasses.core.memoryProfileRender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The persistent, cross-session memory store, backed by the gateway memory endpoint: load the stored
 * profile, render it into the system prompt, regenerate it from a session's turns and save it back.
 *
 * The extraction runs device-side, through the [chatCompletionsUrl] provider; the produced profile is
 * only persisted via a `PUT` to [memoryUrl]. Disabled when [memoryUrl] is null or [authToken] returns
 * null (signed out).
 */
class PersistentMemoryStore(
    /** The memory endpoint; null ⇒ disabled. */
    private val memoryUrl: String?,
    private val chatCompletionsUrl: String,
    private val authToken: () -> String?,
    private val model: String = OpenAiSummarizer.DEFAULT_MODEL,
    /** The host app's own end-user id. When set and not blank, every memory request carries `x-zennelor-end-user-id`. */
    private val userId: String? = null,
    /** The presenting product's public key id, passed to the gateway auth. */
    private val projectKey: String? = null,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private fun Request.Builder.withMemoryAuth(token: String): Request.Builder {
        applyGatewayAuth(this, token, projectKey)
        // A blank id is treated like no id, and the header is left off.
        userId?.takeIf { it.isNotBlank() }?.let { header("x-zennelor-end-user-id", it) }
        return this
    }

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    /** true iff a memory endpoint is configured. */
    val available: Boolean get() = memoryUrl != null

    /** GET → the stored profile JSON object, or null (empty / disabled / signed out / request or parse failure). */
    suspend fun load(): JsonObject? = withContext(Dispatchers.IO) {
        val url = memoryUrl ?: return@withContext null
        val token = authToken() ?: return@withContext null
        val req = Request.Builder().url(url).withMemoryAuth(token).get().build()
        // A thrown transport error becomes null, like an HTTP failure; `use` then closes the
        // response body on every path.
        val res = runCatching { http.newCall(req).execute() }.getOrNull() ?: return@withContext null
        res.use { r ->
            if (!r.isSuccessful) {
                Log.w(TAG, "memory load HTTP ${r.code} — no profile this session")
                return@withContext null
            }
            val text = runCatching { r.body?.string() }.getOrNull() ?: return@withContext null
            val root = runCatching { json.parseToJsonElement(text).jsonObject }
                .getOrNull() ?: return@withContext null
            // A missing "profile" key or a non-object value yields null, which callers cannot tell
            // apart from an empty store.
            root["profile"] as? JsonObject
        }
    }

    /** PUT `{ "profile": … }` → true on success. */
    suspend fun save(profile: JsonObject): Boolean = withContext(Dispatchers.IO) {
        val url = memoryUrl ?: return@withContext false
        val token = authToken() ?: return@withContext false
        // The profile is wrapped as the single "profile" field, which is the same key load reads
        // it back from.
        val body = buildJsonObject { put("profile", profile) }.toString()
        val req = Request.Builder()
            .url(url)
            .withMemoryAuth(token)
            .put(body.toRequestBody("application/json".toMediaType()))
            .build()
        // Exceptions and non-2xx codes both report false; nothing is retried.
        val res = runCatching { http.newCall(req).execute() }.getOrNull() ?: return@withContext false
        res.use { r ->
            if (!r.isSuccessful) Log.w(TAG, "memory save HTTP ${r.code} — profile not persisted")
            r.isSuccessful
        }
    }

    /** Render a stored profile into system-prompt text, or null. */
    fun render(profile: JsonObject?): String? = memoryProfileRender(profile?.toString())

    /** Regenerate the profile from the prior profile + this session's turns, through the shared pure
     *  fns. A session with no turns returns [existing] unchanged. Null when signed out or on a
     *  provider failure. */
    suspend fun extractAndMerge(
        existing: JsonObject?,
        turns: List<Turn>,
        nowIso: String,
    ): JsonObject? = withContext(Dispatchers.IO) {
        // An empty session skips the provider call and even the sign-in check, so callers get the
        // prior profile back, possibly null, never a failure null.
        if (turns.isEmpty()) return@withContext existing
        val token = authToken() ?: return@withContext null
        val body = memoryExtractRequestBody(
            model = model,
            existingProfileJson = existing?.toString(),
            turns = turns.map { it.toRealtimeTurn() },
            nowIso = nowIso,
        )
        // Only gateway auth is applied here, not withMemoryAuth, so the end-user id header goes to
        // the memory endpoint but never to the chat-completions provider.
        val req = applyGatewayAuth(Request.Builder().url(chatCompletionsUrl), token, projectKey)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val res = runCatching { http.newCall(req).execute() }.getOrNull() ?: return@withContext null
        res.use { r ->
            if (!r.isSuccessful) {
                Log.w(TAG, "memory extract HTTP ${r.code} — profile unchanged this session")
                return@withContext null
            }
            val text = runCatching { r.body?.string() }.getOrNull() ?: return@withContext null
            // A completion with no extractable profile counts as a provider failure, so the caller
            // keeps its existing profile.
            val profileJson = memoryExtractedProfile(text) ?: return@withContext null
            // Output that parses but is not a JSON object is dropped rather than saved.
            runCatching { json.parseToJsonElement(profileJson).jsonObject }.getOrNull()
        }
    }

    /** [Turn] → the [RealtimeTurn] the extraction request is built from. */
    private fun Turn.toRealtimeTurn(): RealtimeTurn = when (this) {
        is Turn.UserText -> RealtimeTurn.UserText(text, timestampMs)
        is Turn.AssistantText -> RealtimeTurn.AssistantText(text, timestampMs)
        is Turn.ToolInvocation -> RealtimeTurn.ToolCall(name, callId, argsJson, timestampMs)
        is Turn.ToolReturn -> RealtimeTurn.ToolResult(callId, output, timestampMs)
    }

    companion object {
        private const val TAG = "PersistentMemoryStore"
    }
}
