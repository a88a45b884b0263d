/*
 * Fetches a JSON connection config over HTTP on the IO dispatcher and remembers the last one that
 * parsed. fetch sends a GET with the app id header and, when getJWT returns one, a bearer token.
 * It returns null for a blank app id, a failed call, a non-2xx status, an unreadable body, or a
 * missing or non-object "config" field, and leaves lastGood unchanged in those cases. cached never
 * touches the network and stays null until a fetch succeeds.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.ConnectionConfigSource
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the connection config from [endpoint], sending the app id and, when available, a bearer
 * JWT, and caches the last good config.
 */
class ConnectionConfigClient(
    private val endpoint: String,
    private val appId: String?,
    private val getJWT: () -> String?,
    private val http: OkHttpClient =
        OkHttpClient.Builder().callTimeout(CONFIG_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS).build(),
) : ConnectionConfigSource {

    private val json =
        Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }

    /**
     * Volatile, so a config written by fetch on an IO thread is visible to cached on any other
     * thread.
     */
    @Volatile
    private var lastGood: JsonObject? = null

    override fun cached(): JsonObject? = lastGood

    override suspend fun fetch(): JsonObject? =
        withContext(Dispatchers.IO) {
            val app = appId?.takeIf { it.isNotBlank() } ?: return@withContext null
            val req =
                Request.Builder()
                    .url(endpoint)
                    .header("x-zennelor-app-id", app)
                    .get()
                    .apply { getJWT()?.let { header("Authorization", "Bearer $it") } }
                    .build()
            // Exceptions from execute, including the call timeout firing, become null instead of
            // propagating.
            val resp = runCatching { http.newCall(req).execute() }.getOrNull() ?: return@withContext null
            resp.use { r ->
                if (!r.isSuccessful) return@withContext null
                val body = runCatching { r.body?.string() }.getOrNull() ?: return@withContext null
                val config =
                    runCatching { json.parseToJsonElement(body).jsonObject["config"] as? JsonObject }
                        .getOrNull() ?: return@withContext null
                // Only the inner "config" object is stored, not the whole response.
                lastGood = config
                config
            }
        }

    private companion object {
        // Call timeout of the default HTTP client.
        @Suppress("MemberVisibilityCanBePrivate")
        const val CONFIG_CALL_TIMEOUT_SECONDS = 4L
    }
}
