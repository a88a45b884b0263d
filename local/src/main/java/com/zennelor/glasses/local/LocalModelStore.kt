/*
 * Keeps local model weight files in app-private storage, reports whether one is present, deletes
 * it, and fetches it on demand. A download streams into a ".part" sibling on the IO dispatcher,
 * hashes that file with SHA-256 against the spec, and only then renames it to the final name. So a
 * file at the final path appears only after its checksum matched. A shared mutex runs concurrent
 * download calls one after another, and a caller that waited behind a finished fetch finds the
 * file and returns true.
 */
package com.zennelor.glasses.local

import android.content.Context
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object LocalModelStore {

    private const val TAG = "LocalModelStore"

    /** App-private `…/files/zennelor/models/` (wiped on uninstall). */
    fun modelsDir(context: Context): File =
        File(context.filesDir, "zennelor/models")

    fun fileFor(context: Context, spec: LocalModelSpec): File =
        File(modelsDir(context), spec.fileName)

    fun isInstalled(context: Context, spec: LocalModelSpec): Boolean =
        fileFor(context, spec).isFile

    fun delete(context: Context, spec: LocalModelSpec): Boolean =
        fileFor(context, spec).delete()

    /** Serializes downloads — one fetch at a time. */
    private val downloadMutex = Mutex()

    /**
     * Download + SHA-256-verify [spec] if absent; returns true when ready.
     * [onProgress] reports (downloadedBytes, totalBytes); total falls back to
     * [spec].sizeBytes when the server sends no Content-Length. Idempotent —
     * no-op + true if already installed. Returns false on checksum mismatch
     * (partial file is discarded so the next call retries cleanly).
     */
    suspend fun download(
        context: Context,
        spec: LocalModelSpec,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): Boolean = downloadMutex.withLock {
        val target = fileFor(context, spec)
        if (target.isFile) return@withLock true
        withContext(Dispatchers.IO) {
            // The temp file sits in the target's own directory, so the final rename never crosses
            // directories.
            val tmp = File(target.parentFile, target.name + ".part")
            try {
                downloadTo(spec, tmp, onProgress)
                if (!verifySha256(tmp, spec.sha256)) {
                    Log.w(TAG, "${spec.id}: checksum mismatch — discarding")
                    tmp.delete()
                    return@withContext false
                }
                target.parentFile?.mkdirs()
                // renameTo reports failure by returning false, so it is turned into an
                // IllegalStateException, which the catch below also handles.
                if (!tmp.renameTo(target)) {
                    tmp.delete()
                    error("rename failed: ${tmp.path} -> ${target.path}")
                }
                Log.i(TAG, "${spec.id}: model ready (${target.length()} B)")
            } catch (t: Throwable) {
                tmp.delete()
                throw t
            }
            true
        }
    }

    private fun downloadTo(
        spec: LocalModelSpec,
        tmp: File,
        onProgress: (Long, Long) -> Unit,
    ) {
        tmp.parentFile?.mkdirs()
        Log.i(TAG, "${spec.id}: downloading ${spec.fileName} (${spec.sizeBytes} B)…")
        val conn = URL(spec.url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.instanceFollowRedirects = true
        try {
            // Reading responseCode sends the request. A status outside 200–299 throws before any
            // bytes are written.
            if (conn.responseCode !in 200..299) {
                error("HTTP ${conn.responseCode} from model host")
            }
            // contentLengthLong is -1 when the length is unknown, and 0 is treated the same way,
            // so either falls back to spec.sizeBytes.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: spec.sizeBytes
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var lastReport = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Throttle progress callbacks to ~every 2 MB.
                        if (done - lastReport >= 2 * 1024 * 1024 || done == total) {
                            lastReport = done
                            onProgress(done, total)
                        }
                    }
                    // Always reports the final count, even when total was wrong, which can repeat
                    // the last report.
                    onProgress(done, total)
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun verifySha256(f: File, expected: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, and the compare ignores case, so an
        // uppercase expected hash still matches.
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        return hex.equals(expected, ignoreCase = true)
    }
}
