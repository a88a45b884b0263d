package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.HostedAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Default [MediaUploader] that POSTs raw bytes to the endpoint returned by [endpointFor] for the
 * given [MediaKind] and reads back the hosted asset's `id` and `url`.
 *
 * When [installId] is non-null it is sent via the `X-Zennelor-Install-Id` header on every request.
 */
public class HttpMediaUploader(
    private val endpointFor: (MediaKind) -> String,
    private val installId: String?,
    private val http: OkHttpClient,
) : MediaUploader {

    override suspend fun upload(bytes: ByteArray, contentType: String, kind: MediaKind): HostedAsset? = withContext(Dispatchers.IO) {
        // All HTTP / parse failures collapse to null.
        runCatching {
            // A malformed contentType makes toMediaType throw, which the surrounding runCatching
            // turns into null.
            val body = bytes.toRequestBody(contentType.toMediaType())
            val req = Request.Builder()
                .url(endpointFor(kind))
                .post(body)
                .also { b -> installId?.let { b.header("X-Zennelor-Install-Id", it) } }
                .build()
            // use closes the response even on the early null returns below.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val text = resp.body?.string() ?: return@runCatching null
                val json = JSONObject(text)
                // optString yields "" for a missing key, so an absent or empty id counts as
                // failure and returns null.
                val id = json.optString("id").takeIf { it.isNotEmpty() } ?: return@runCatching null
                val url = json.optString("url").takeIf { it.isNotEmpty() } ?: return@runCatching null
                HostedAsset(id, url)
            }
        }.getOrNull()
    }

    override suspend fun delete(id: String, kind: MediaKind) {
        withContext(Dispatchers.IO) {
            // Every failure here is swallowed, so callers never learn whether the delete
            // succeeded.
            runCatching {
                // Form-style encoding, so "a b/c" becomes "a+b%2Fc".
                val escapedId = URLEncoder.encode(id, "UTF-8")
                val url = endpointFor(kind) + "?id=" + escapedId
                val req = Request.Builder()
                    .url(url)
                    .delete()
                    .also { b -> installId?.let { b.header("X-Zennelor-Install-Id", it) } }
                    .build()
                http.newCall(req).execute().use { /* fire-and-forget; response ignored */ }
            }
        }
    }
}
