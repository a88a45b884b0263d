/*
 * Fetches the active assistant config over HTTP and reduces the JSON reply to a
 * LiveAssistantConfig. fetch sends the app id header plus an optional bearer JWT, then reads the
 * "config" object and pulls four string fields from it. Each failure (missing app id, network
 * error, non-2xx status, bad JSON, missing or malformed fields) yields null instead of an
 * exception.
 */
package com.zennelor.glasses.core.impl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * GETs the active assistant config. Auth: x-zennelor-app-id plus the
 * user's JWT as a bearer token when one is available.
 */
public class AssistantConfigClient(
    private val endpoint: String,
    private val appId: String?,
    private val getJWT: () -> String?,
    private val http: OkHttpClient = OkHttpClient.Builder().callTimeout(CONFIG_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS).build(),
) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * The blocking OkHttp call runs on the IO dispatcher, so callers may invoke this from any
     * coroutine.
     */
    public suspend fun fetch(): LiveAssistantConfig? = withContext(Dispatchers.IO) {
        // A null or blank app id returns null before any request is made.
        val id = appId?.takeIf { it.isNotBlank() } ?: return@withContext null
        val builder = Request.Builder().url(endpoint).header("x-zennelor-app-id", id).get()
        getJWT()?.let { builder.header("Authorization", "Bearer $it") }
        // Timeouts and IO errors from execute() become null rather than propagating.
        val response = runCatching { http.newCall(builder.build()).execute() }.getOrNull()
            ?: return@withContext null
        // use closes the response on every return path, including the early null returns below.
        response.use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val body = runCatching { resp.body?.string() }.getOrNull() ?: return@withContext null
            val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
                ?: return@withContext null
            // For example, {"config":{"voice":"x"}} gives voice "x" and the other three fields
            // null.
            val cfg = root["config"] as? JsonObject ?: return@withContext null
            runCatching {
                // jsonPrimitive throws when a field is an object or array, which runCatching turns
                // into a null result for the whole config.
                LiveAssistantConfig(
                    realtimeModel = cfg["realtimeModel"]?.jsonPrimitive?.contentOrNull,
                    voice = cfg["voice"]?.jsonPrimitive?.contentOrNull,
                    compactionModel = cfg["compactionModel"]?.jsonPrimitive?.contentOrNull,
                    withinSessionMemory = cfg["withinSessionMemory"]?.jsonPrimitive?.contentOrNull,
                )
            }.getOrNull()
        }
    }

    private companion object {
        /**
         * Applies only to the default client; callTimeout bounds the entire call, including
         * reading the body.
         */
        const val CONFIG_CALL_TIMEOUT_SECONDS = 4L
    }
}
