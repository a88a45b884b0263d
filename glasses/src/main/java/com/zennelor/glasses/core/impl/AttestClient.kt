/*
 * Obtains a Play Integrity token, exchanges it at the attest endpoint for a JWT, and keeps that
 * JWT with a cutoff time for callers of getJWT. start launches one background loop on the IO
 * dispatcher that repeats doAttest, which chains fetchIntegrityToken (task callbacks turned into a
 * suspend call) and postAttest (a blocking JSON POST). Only postAttest writes the shared
 * AtomicReference, and getJWT may read it from any thread, so a reader sees either nothing or a
 * whole token/cutoff pair. A failure at any step becomes false and leads to the next backoff
 * delay.
 */
package com.zennelor.glasses.core.impl

import android.content.Context
import android.util.Base64
import com.zennelor.glasses.core.ZennelorEnvironment
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.io.bufferedReader
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Fetches Google Play Integrity tokens and POSTs them to the attest endpoint in exchange for a JWT.
 * Retries with growing delays until a JWT has been obtained.
 */
class AttestClient(
    private val applicationContext: Context?,
    private val attestEndpoint: String,
    private val appId: String?,
    private val anonymousDeviceId: String,
    private val effectiveEnvironment: ZennelorEnvironment,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long = { System.currentTimeMillis() }
) {
    // JWT paired with the time (ms) after which it should no longer be handed out
    private val current = AtomicReference<Pair<String, Long>?>(null)

    // Handle of the running attest loop, which start checks so it does not launch a second loop;
    // @Volatile makes a job set on another thread visible to that check.
    @Volatile
    private var attestJob: Job? = null

    // Returns the stored JWT only while the clock is before its cutoff; after that it returns
    // null, though the pair stays stored.
    fun getJWT(): String? {
        val pair = current.get() ?: return null
        return if (nowMs() < pair.second) pair.first else null
    }

    // Does nothing in DEVELOPMENT, without an appId or context, or while an earlier job is active;
    // a finished job allows a new start.
    fun start() {
        if (effectiveEnvironment == ZennelorEnvironment.DEVELOPMENT) return
        if (appId.isNullOrBlank()) return
        if (applicationContext == null) return
        if (attestJob?.isActive == true) return
        attestJob = scope.launch(Dispatchers.IO) { attemptAttest() }
    }

    private suspend fun attemptAttest() {
        var attempt = 0
        while (true) {
            val ok = doAttest()
            if (ok) return
            attempt++
            val delayMs = when (attempt) {
                1 -> 30_000L
                2 -> 120_000L
                3 -> 600_000L
                else -> 3_600_000L
            }
            delay(delayMs)
        }
    }

    private suspend fun doAttest(): Boolean {
        val integrityToken = fetchIntegrityToken() ?: return false
        return postAttest(integrityToken)
    }

    // Every failure path resumes with null; the isActive checks skip resuming a continuation that
    // was cancelled or already resumed.
    private suspend fun fetchIntegrityToken(): String? = suspendCancellableCoroutine { cont ->
        try {
            val ctx = applicationContext
            if (ctx == null) {
                if (cont.isActive) cont.resume(null)
                return@suspendCancellableCoroutine
            }
            val nonce = generateNonce()
            val manager = IntegrityManagerFactory.create(ctx)
            val request = IntegrityTokenRequest.builder()
                .setCloudProjectNumber(CLOUD_PROJECT_NUMBER)
                .setNonce(nonce)
                .build()
            manager.requestIntegrityToken(request)
                .addOnSuccessListener { resp ->
                    if (cont.isActive) cont.resume(resp.token())
                }
                .addOnFailureListener {
                    if (cont.isActive) cont.resume(null)
                }
        } catch (_: Throwable) {
            if (cont.isActive) cont.resume(null)
        }
    }

    // Any non-2xx status, blank token, non-positive expiry or thrown exception yields false and
    // leaves current unchanged.
    private fun postAttest(integrityToken: String): Boolean {
        return try {
            val body = JSONObject().apply {
                put("platform", "android")
                put("playIntegrityToken", integrityToken)
                put("appId", appId)
                put("anonymousDeviceId", anonymousDeviceId)
            }.toString()
            val url = URL(attestEndpoint)
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("content-type", "application/json")
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val status = conn.responseCode
                if (status !in 200..299) return false
                val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(text)
                val token = json.optString("token", "")
                val expiresIn = json.optLong("expiresInSeconds", 0L)
                if (token.isBlank() || expiresIn <= 0) return false
                // The cutoff is moved earlier by the 30-minute lead: expiresInSeconds 3600 gives
                // now + 3,600,000 − 1,800,000 = now + 1,800,000 ms.
                val expMs = nowMs() + expiresIn * 1000L - JWT_REFRESH_LEAD_MS
                current.set(token to expMs)
                true
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            false
        }
    }

    // 32 random bytes encode to a 43-character URL-safe string with no padding or line breaks.
    private fun generateNonce(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    private companion object {
        const val JWT_REFRESH_LEAD_MS = 30L * 60L * 1000L
        const val CLOUD_PROJECT_NUMBER: Long = 1089105777684L
    }
}
