package com.zennelor.glasses.core

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement

/**
 * Toggle store used by capabilities:
 *  - put with source attribution
 *  - observe full toggle map
 */
public interface ToggleClient {
    public val state: StateFlow<Map<String, JsonElement>>
    /**
     * Callers outside the UI, such as voice or automation, must pass source explicitly.
     */
    public fun put(key: String, value: JsonElement, source: ToggleSource = ToggleSource.UI)
    public fun get(key: String): JsonElement?
}
