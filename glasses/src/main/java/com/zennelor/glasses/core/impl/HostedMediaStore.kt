package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.HostedMediaRegistry
import java.io.File

/**
 * The client's media registry, restored from / persisted to a JSON file
 * (a [HostedMediaRegistry.snapshotJson] round-trip). A missing or
 * unreadable file starts an empty registry; a null file is never written.
 */
class HostedMediaStore(private val file: File?) {
    val registry: HostedMediaRegistry = runCatching {
        HostedMediaRegistry.restore(file?.readText().orEmpty())
    }.getOrElse { HostedMediaRegistry() }

    /**
     * Serializes persists on this instance so concurrent snapshots don't interleave in the file.
     */
    @Synchronized
    fun persist() {
        val f = file ?: return
        // Write failures are swallowed; the in-memory registry stays current until a later persist
        // succeeds.
        runCatching {
            f.parentFile?.mkdirs()
            f.writeText(registry.snapshotJson())
        }
    }
}
