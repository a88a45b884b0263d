package com.zennelor.glasses.core.impl

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * Device-local, app-scoped **install id** (`di_*`).
 *
 * The value is generated once per app install and persisted under `filesDir`.
 *
 * When `context == null`, a **process-local** `di_*` is generated instead (memoized for the
 * process) and nothing is persisted.
 */
object DeviceInstallStore {
    private const val FILENAME = "zennelor-device-install-id"

    // Only allocated when the no-`Context` fallback is taken.
    private val processFallbackId: String by lazy {
        "di_" + UUID.randomUUID().toString().replace("-", "").take(24)
    }

    /**
     * Return the persisted install id, generating + writing one if absent. When `context == null`, return a
     * memoized process-local `di_*`.
     */
    fun resolve(context: Context?): String {
        // Nothing is written, so a new process gets a different id.
        if (context == null) return processFallbackId
        val file = File(context.filesDir, FILENAME)
        if (file.exists()) {
            val existing = runCatching { file.readText().trim() }.getOrNull()
            // A blank or unreadable file falls through and is overwritten with a fresh id.
            if (!existing.isNullOrBlank()) return existing
        }
        // `di_` + the first 24 hex chars of a random UUID.
        val generated = "di_" + UUID.randomUUID().toString().replace("-", "").take(24)
        // A failed write is ignored, so the next call may return a different id.
        runCatching { file.writeText(generated) }
        return generated
    }
}
