package com.zennelor.glasses.core.impl

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream

/**
 * Gzip + HTTP-POST a JSON event batch, without retries. Stamps headers for anonymous- vs Attest-mode:
 *  - anonymous: x-zennelor-anonymous-device-id + x-zennelor-app-id (+ install-id)
 *  - Attest mode: authorization Bearer <JWT>
 *
 * @param endpoint target URL of the telemetry ingest.
 */
internal open class TelemetryPoster(
    private val endpoint: String,
    private val attestClient: AttestClient? = null,
) {
    /** @return true on a 2xx response; any error / non-2xx returns false. */
    open fun post(batch: List<TelemetryEventRecord>, ctx: TelemetryContext): Boolean {
        // An empty batch counts as delivered without opening a connection, so callers can drop it
        // like a sent batch.
        if (batch.isEmpty()) return true
        try {
            val json = TelemetryJson.encodeBatch(batch, ctx)
            // The body is gzipped UTF-8 JSON, which is what the content-encoding header below
            // declares.
            val gzipped = gzip(json.toByteArray(Charsets.UTF_8))
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = "POST"
                    doOutput = true
                    // Connect and read each wait up to 10 s, so one call can block for about 20 s
                    // plus the upload.
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("content-type", "application/json")
                    setRequestProperty("content-encoding", "gzip")
                    if (!ctx.appId.isNullOrBlank()) setRequestProperty("x-zennelor-app-id", ctx.appId)
                    setRequestProperty("x-zennelor-anonymous-device-id", ctx.anonymousDeviceId)
                    if (!ctx.installId.isNullOrBlank()) setRequestProperty("x-zennelor-install-id", ctx.installId)
                    // Attest mode: send the JWT when one is available; without an attestClient
                    // no authorization header is set.
                    attestClient?.getJWT()?.let { setRequestProperty("authorization", "Bearer $it") }
                }
                conn.outputStream.use { it.write(gzipped) }
                val code = conn.responseCode
                // Only 2xx counts; redirects and error codes return false and the batch is not
                // retried here.
                return code in 200..299
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            // Any failure, including encoding, gzip or network errors, is reported as false rather
            // than thrown.
            return false
        }
    }

    private fun gzip(input: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // Closing the gzip stream through use writes its trailer; reading out before close would
        // give a truncated stream.
        GZIPOutputStream(out).use { it.write(input) }
        return out.toByteArray()
    }
}
