package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.HostedMediaRegistry
import com.zennelor.glasses.core.Photos
import com.zennelor.glasses.core.Videos
import com.zennelor.glasses.core.hostedMediaKey
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The real [MediaDelivery]: hosts device-local media through [uploader] and returns the fetchable
 * URL. Hosted entries are served from the SDK-owned [registry] when already hosted; the registry
 * write happens only after a confirmed upload, and [persist] runs on the IO dispatcher after each
 * registry change.
 */
class HttpMediaDelivery(
    private val registry: HostedMediaRegistry,
    private val persist: () -> Unit,
    private val uploader: MediaUploader,
) : MediaDelivery {
    private val locks = ConcurrentHashMap<String, Mutex>()

    override suspend fun hostedUrl(uri: String, kind: MediaKind): String? {
        val key = hostedMediaKey(uri)
        registry.lookup(key)?.let { return it.url }
        // Single-flight per uri so two concurrent resolvers upload once, not twice. The lock map
        // is never pruned; a durable entry always short-circuits above, so steady state stops
        // touching the lock.
        return locks.getOrPut(key) { Mutex() }.withLock {
            // Re-check: a concurrent resolver for the same uri may have just uploaded it.
            registry.lookup(key)?.let { return it.url }
            // Unreadable local media returns null without attempting an upload.
            val bytes = loadBytes(uri, kind) ?: return null
            // A failed upload records nothing, so a later call for this uri tries again.
            val asset = uploader.upload(bytes, contentType(uri, kind), kind) ?: return null
            registry.record(key, asset)
            withContext(Dispatchers.IO) { persist() }
            asset.url
        }
    }

    override suspend fun forget(uri: String, kind: MediaKind) {
        // The entry is removed and persisted before the remote delete, so if the delete throws,
        // the registry already no longer points at that asset.
        val asset = registry.forget(hostedMediaKey(uri)) ?: return
        withContext(Dispatchers.IO) { persist() }
        uploader.delete(asset.id, kind)
    }

    /**
     * Only checks the registry; this never uploads.
     */
    override fun isHosted(uri: String): Boolean = registry.lookup(hostedMediaKey(uri)) != null

    private suspend fun loadBytes(uri: String, kind: MediaKind): ByteArray? =
        when (kind) {
            MediaKind.VIDEO -> Videos.loadBytes(uri)
            MediaKind.IMAGE -> Photos.loadBytes(uri)
        }

    private fun contentType(uri: String, kind: MediaKind): String =
        when (kind) {
            // Videos are always sent as video/mp4, whatever the uri.
            MediaKind.VIDEO -> "video/mp4"
            // Falls back to image/jpeg when no type can be derived from the uri.
            MediaKind.IMAGE -> Photos.mediaTypeFromUri(uri) ?: "image/jpeg"
        }
}
