package com.zennelor.glasses.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.URI
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Photo loading utility — converts capture-result URIs into bytes, base64 or a
 * [Bitmap]. All methods are `suspend` and execute on [Dispatchers.IO].
 *
 * Supported URI forms:
 * - `data:<mime>;base64,<payload>` → base64 → bytes.
 * - `file:///abs/path` / `/abs/path` → local file read.
 * - Any other scheme is not resolved.
 */
object Photos {

    /**
     * Decode the given URI into bytes. Returns `null` if the URI cannot be
     * resolved to a byte payload.
     */
    suspend fun loadBytes(uri: String): ByteArray? = withContext(Dispatchers.IO) {
        decodeBytes(uri)
    }

    /**
     * Decode the given URI and return the payload as a base64 string.
     * For `data:…;base64,` URIs, returns the embedded base64 segment directly.
     */
    suspend fun loadBase64(uri: String): String? = withContext(Dispatchers.IO) {
        // The text after the first comma is returned as is and never decoded, so an invalid
        // payload still comes back non-null.
        if (uri.startsWith("data:")) {
            val comma = uri.indexOf(',')
            if (comma > 0) {
                uri.substring(comma + 1).takeIf { it.isNotEmpty() }
            } else {
                null
            }
        } else {
            val bytes = decodeBytes(uri) ?: return@withContext null
            runCatching {
                Base64.getEncoder().encodeToString(bytes)
            }.getOrNull()
        }
    }

    /**
     * Decode the given URI and return a [Bitmap]. Returns `null` for missing
     * files, unsupported URIs, or undecodable payloads.
     */
    suspend fun loadBitmap(uri: String): Bitmap? = withContext(Dispatchers.IO) {
        val bytes = decodeBytes(uri) ?: return@withContext null
        runCatching {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }

    /**
     * Copy the bytes referenced by [uri] to [dst]. Supports `data:` and
     * `file:` URIs as well as bare on-disk paths.
     *
     * @return `true` if the copy succeeded, `false` for unsupported URI,
     * missing source or failed write.
     */
    suspend fun copyToFile(uri: String, dst: File): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            when {
                uri.startsWith("data:") -> {
                    val comma = uri.indexOf(',')
                    // Inside runCatching, return@withContext ends the whole call with false, not
                    // just this branch.
                    if (comma <= 0) return@withContext false
                    val payload = uri.substring(comma + 1)
                    if (payload.isEmpty()) return@withContext false
                    // The basic decoder throws on whitespace or URL-safe characters; runCatching
                    // turns that into false.
                    val bytes = Base64.getDecoder().decode(payload)
                    // Missing parent directories are created first, since writeBytes and copyTo
                    // fail without them.
                    dst.parentFile?.mkdirs()
                    dst.writeBytes(bytes)
                    true
                }
                uri.startsWith("file:") -> {
                    // URI throws on malformed input, and path is null for opaque forms such as
                    // "file:x"; both give false.
                    val path = URI(uri).path ?: return@withContext false
                    val source = File(path)
                    if (!source.exists()) return@withContext false
                    dst.parentFile?.mkdirs()
                    // An existing file at dst is replaced.
                    source.copyTo(dst, overwrite = true)
                    true
                }
                uri.startsWith("/") -> {
                    val source = File(uri)
                    if (!source.exists()) return@withContext false
                    dst.parentFile?.mkdirs()
                    source.copyTo(dst, overwrite = true)
                    true
                }
                else -> false
            }
        }.getOrDefault(false)
    }

    /**
     * Infer a MIME type from a URI. Returns the media type of a `data:` URI
     * (e.g. `image/jpeg`) or guesses from the file extension. Returns `null`
     * when the type cannot be determined.
     */
    fun mediaTypeFromUri(uri: String): String? {
        if (uri.startsWith("data:")) {
            val semi = uri.indexOf(';')
            // Index 5 is just past "data:". For "data:image/png;base64,AAA", ';' is at 14, giving
            // "image/png". With no ';', the comma ends the type.
            val end = if (semi > 5) semi else uri.indexOf(',')
            if (end <= 5) return null
            return uri.substring(5, end).takeIf { it.isNotEmpty() }
        }
        // Locale.ROOT keeps the extension check from depending on the device locale.
        val lower = uri.lowercase(Locale.ROOT)
        return when {
            // Only the end of the whole string is checked, so a trailing query or fragment yields
            // null.
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".gif") -> "image/gif"
            lower.endsWith(".heic") -> "image/heic"
            else -> null
        }
    }

    // MARK: - Internal

    private fun decodeBytes(uri: String): ByteArray? = runCatching {
        when {
            uri.startsWith("data:") -> {
                val comma = uri.indexOf(',')
                if (comma <= 0) return@runCatching null
                val payload = uri.substring(comma + 1)
                if (payload.isEmpty()) return@runCatching null
                // A malformed payload throws here and comes back as null from getOrNull.
                Base64.getDecoder().decode(payload)
            }
            uri.startsWith("file:") -> {
                val path = URI(uri).path ?: return@runCatching null
                readFileBytes(path)
            }
            uri.startsWith("/") -> readFileBytes(uri)
            // Other schemes are not resolved.
            else -> null
        }
    }.getOrNull()

    private fun readFileBytes(path: String): ByteArray? {
        val file = File(path)
        // A directory passes exists(), but readBytes then throws and null is returned.
        if (!file.exists()) return null
        return runCatching { file.readBytes() }.getOrNull()
    }
}
