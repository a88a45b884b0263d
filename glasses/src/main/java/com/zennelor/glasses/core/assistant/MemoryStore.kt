package com.zennelor.glasses.core.assistant

/**
 * Storage for serialized per-user state.
 */
interface MemoryStore {
    /**
     * Load serialized state for [userId]. Returns null if none exists.
     */
    suspend fun load(userId: String?): String?

    /** Persist serialized state for [userId]. */
    suspend fun save(userId: String?, profileJson: String)
}
