package com.zennelor.glasses.core

import kotlinx.serialization.json.JsonObject

/** A provider of the runtime connection configuration as a raw [JsonObject]. */
interface ConnectionConfigSource {
    /** The most recently loaded config; null before any is loaded. */
    fun cached(): JsonObject?

    /** Refresh the config and return it, or null if none could be resolved. */
    suspend fun fetch(): JsonObject?
}
