package com.zennelor.glasses.core.impl

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * Resolves the anonymous device id. The id is persisted in the app's files
 * directory; with a null context a process-wide fallback id is reused instead.
 */
internal object AnonymousDeviceId {
    private const val FILENAME = "zennelor-anonymous-device-id"

    fun resolve(context: Context?): String {
        if (context == null) return processFallbackId
        val file = File(context.filesDir, FILENAME)
        if (file.exists()) {
            val existing = runCatching { file.readText().trim() }.getOrNull()
            if (!existing.isNullOrBlank()) return existing
        }
        // A dashless UUID is 32 hex chars; take(20) keeps the first 20, giving "dev_" plus 20
        // chars.
        val generated = "dev_" + UUID.randomUUID().toString().replace("-", "").take(20)
        // If the write fails the id is still returned, so later calls mint a different one.
        runCatching { file.writeText(generated) }
        return generated
    }

    private val processFallbackId: String by lazy {
        "dev_" + UUID.randomUUID().toString().replace("-", "").take(20)
    }
}
