package com.zennelor.glasses.core

import java.io.File
import java.net.URI
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helpers for decoding clip bytes from these URI shapes:
 * `data:video/...;base64,...`, `file://`, or an absolute filesystem path.
 *
 * Network-hosted `https://` URIs are not supported here.
 */
object Videos {
    /**
     * Resolve a clip URI to its raw bytes. Returns `null` if the URI shape is
     * unrecognized, the file can't be read, or `data:` base64 fails to decode.
     */
    suspend fun loadBytes(uri: String): ByteArray? = withContext(Dispatchers.IO) {
        // File reads block, so this runs on the IO dispatcher.
        decodeBytes(uri)
    }

    /**
     * Same as [loadBytes] but returns a base-64 string.
     * Returns the `data:` payload directly without re-encoding when the
     * URI is already a data URL.
     */
    suspend fun loadBase64(uri: String): String? = withContext(Dispatchers.IO) {
        // A data URL's payload is returned as-is, not decoded; a missing comma or an empty payload
        // gives null.
        if (uri.startsWith("data:")) {
            val comma = uri.indexOf(',')
            return@withContext if (comma > 0) uri.substring(comma + 1).takeIf { it.isNotEmpty() } else null
        }
        val bytes = decodeBytes(uri) ?: return@withContext null
        runCatching { Base64.getEncoder().encodeToString(bytes) }.getOrNull()
    }

    /**
     * Write the clip behind a `data:`, `file:` or absolute-path URI to a
     * local file.
     *
     * Returns true on success, false on any failure (unreadable URI, write
     * error).
     */
    suspend fun copyToFile(uri: String, dst: File): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            when {
                uri.startsWith("data:") -> {
                    val comma = uri.indexOf(',')
                    if (comma <= 0) return@runCatching false
                    val payload = uri.substring(comma + 1)
                    if (payload.isEmpty()) return@runCatching false
                    // Invalid base64 throws IllegalArgumentException, which runCatching catches,
                    // so the result is false.
                    val bytes = Base64.getDecoder().decode(payload)
                    // Creates missing parent directories so the write does not fail on them.
                    dst.parentFile?.mkdirs()
                    dst.writeBytes(bytes)
                    true
                }
                uri.startsWith("file:") -> {
                    val src = File(java.net.URI(uri).path ?: return@runCatching false)
                    if (!src.exists()) return@runCatching false
                    dst.parentFile?.mkdirs()
                    // Without overwrite, an existing dst makes copyTo throw and the copy fail.
                    src.copyTo(dst, overwrite = true)
                    true
                }
                uri.startsWith("/") -> {
                    val src = File(uri)
                    if (!src.exists()) return@runCatching false
                    dst.parentFile?.mkdirs()
                    src.copyTo(dst, overwrite = true)
                    true
                }
                else -> false
            }
        }.getOrDefault(false)
    }

    /**
     * Extract a video MIME type from a URI. Recognizes `data:<mime>;` or
     * `data:<mime>,` prefixes (returns the MIME) and a few common file
     * extensions (returns the canonical video MIME). Returns null when the
     * shape is unrecognized.
     */
    fun mediaTypeFromUri(uri: String): String? {
        if (uri.startsWith("data:")) {
            // The index must exceed 5, the length of `data:`; e.g. `data:video/mp4;base64,...` has
            // ';' at 14, giving `video/mp4`.
            val end = uri.indexOf(';').takeIf { it > 5 } ?: uri.indexOf(',').takeIf { it > 5 } ?: return null
            return uri.substring(5, end).takeIf { it.isNotEmpty() }
        }
        // Lowercased so `.MP4` and `.Mp4` match too.
        val lower = uri.lowercase()
        return when {
            lower.endsWith(".mp4") -> "video/mp4"
            lower.endsWith(".m4v") -> "video/x-m4v"
            lower.endsWith(".mov") -> "video/quicktime"
            lower.endsWith(".webm") -> "video/webm"
            lower.endsWith(".mkv") -> "video/x-matroska"
            lower.endsWith(".avi") -> "video/x-msvideo"
            lower.endsWith(".3gp") -> "video/3gpp"
            else -> null
        }
    }

    // ── Internal: decode bytes from a URI without writing a temp file ──

    private fun decodeBytes(uri: String): ByteArray? = runCatching {
        // Any exception, such as bad base64 or a malformed URI, becomes null.
        when {
            uri.startsWith("data:") -> {
                val comma = uri.indexOf(',')
                if (comma <= 0) return@runCatching null
                val payload = uri.substring(comma + 1)
                if (payload.isEmpty()) return@runCatching null
                Base64.getDecoder().decode(payload)
            }
            uri.startsWith("file://") -> {
                val path = java.net.URI(uri).path ?: return@runCatching null
                readFileBytes(path)
            }
            uri.startsWith("/") -> readFileBytes(uri)
            else -> null
        }
    }.getOrNull()

    private fun readFileBytes(path: String): ByteArray? {
        val f = File(path)
        if (!f.exists()) return null
        // Read errors on an existing path, such as a directory, also give null.
        return runCatching { f.readBytes() }.getOrNull()
    }
}
