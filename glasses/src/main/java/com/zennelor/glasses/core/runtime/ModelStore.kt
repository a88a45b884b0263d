/*
 * Lazily provides one shared Vosk speech model, downloading and unzipping it into the app's files
 * directory on first use. ensure checks the cached model without locking, then checks again under
 * a mutex so that callers running at the same time don't download or load it twice; the disk and
 * network work runs on the IO dispatcher. A ".ready" marker file, created after a successful
 * unpack, lets later runs skip the download. Failures are logged and reported as null instead of
 * being thrown.
 */
package com.zennelor.glasses.core.runtime

import android.content.Context
import android.util.Log
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model

internal object ModelStore {
    private const val MODEL_DIR = "vosk-model-small-en-us-0.15"
    private val mutex = Mutex()

    @Volatile var model: Model? = null
        private set

    init {
        runCatching { LibVosk.setLogLevel(LogLevel.WARNINGS) }
    }

    /** Load-or-download once; null when the model can't be obtained (wake inactive, no crash). */
    suspend fun ensure(context: Context, url: String, http: OkHttpClient): Model? {
        model?.let { return it }
        return mutex.withLock {
            // A caller that waited for the lock while another caller loaded the model returns that
            // instance here.
            model?.let { return it }
            withContext(Dispatchers.IO) {
                val dir = File(context.filesDir, MODEL_DIR)
                val ready = File(dir, ".ready")
                if (!ready.exists()) {
                    Log.i("Zennelor", "vosk: model absent, downloading ~40MB (first run)…")
                    val ok = downloadAndUnzip(url, context.filesDir, dir, http)
                    if (!ok) {
                        Log.w("Zennelor", "vosk: model download/unpack failed; wake inactive until retry")
                        // No marker is created, so the next call tries the download again.
                        return@withContext null
                    }
                    runCatching { ready.createNewFile() }
                    Log.i("Zennelor", "vosk: model ready at ${dir.absolutePath}")
                }
                // If loading fails, the directory and its marker are deleted, so the next call
                // downloads the model again.
                runCatching { Model(dir.absolutePath) }
                    .onFailure { Log.w("Zennelor", "vosk: model load failed: ${it.message}") }
                    .getOrNull()
                    ?.also { model = it }
                    ?: null.also { runCatching { dir.deleteRecursively() } } // force re-download next time
            }
        }
    }

    internal fun downloadAndUnzip(url: String, parent: File, dir: File, http: OkHttpClient): Boolean {
        // Fresh unpack target.
        if (dir.exists()) dir.deleteRecursively()
        val parentPath = parent.canonicalPath
        return runCatching {
            val resp = http.newCall(Request.Builder().url(url).build()).execute()
            resp.use {
                // This return leaves downloadAndUnzip directly, through runCatching's inline
                // lambda, so a non-2xx response isn't logged.
                if (!it.isSuccessful) return false
                val body = it.body ?: return false
                ZipInputStream(body.byteStream().buffered()).use { zip ->
                    var e: ZipEntry? = zip.nextEntry
                    while (e != null) {
                        // Entries are resolved against parent, not dir, so the archive must
                        // contain the MODEL_DIR folder at its top level.
                        val out = File(parent, e.name)
                        // Zip-slip guard: entry must resolve inside parent.
                        if (!out.canonicalPath.startsWith(parentPath + File.separator)) return false
                        if (e.isDirectory) {
                            out.mkdirs()
                        } else {
                            out.parentFile?.mkdirs()
                            out.outputStream().use { o -> zip.copyTo(o) }
                        }
                        zip.closeEntry()
                        e = zip.nextEntry
                    }
                }
            }
            // Counts as success only if the archive produced dir with a conf subfolder.
            dir.isDirectory && File(dir, "conf").isDirectory
        }.onFailure {
            Log.w("Zennelor", "vosk: download/unzip error: ${it.message}")
            runCatching { if (dir.exists()) dir.deleteRecursively() }
        }.getOrDefault(false)
    }
}
