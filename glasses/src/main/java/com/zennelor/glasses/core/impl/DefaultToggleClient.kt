/*
 * Keeps the current toggles in a StateFlow seeded with TOGGLE_DEFAULTS. put swaps in a new map
 * that includes the new value, then reports the key, the old value, the new value and the source
 * to onChange.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.ToggleClient
import com.zennelor.glasses.core.ToggleSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

class DefaultToggleClient(
    private val onChange: (String, JsonElement, JsonElement, ToggleSource) -> Unit = { _, _, _, _ -> },
) : ToggleClient {
    private val _state = MutableStateFlow(TOGGLE_DEFAULTS)
    override val state: StateFlow<Map<String, JsonElement>> = _state.asStateFlow()

    override fun put(key: String, value: JsonElement, source: ToggleSource) {
        // A missing key is reported as JsonNull, so onChange cannot tell an absent key from an
        // explicit null.
        val previous = _state.value[key] ?: JsonNull
        // StateFlow emits nothing when the new map equals the old one, but onChange below still
        // fires.
        _state.value = _state.value + (key to value)
        onChange(key, previous, value, source)
    }

    override fun get(key: String): JsonElement? = _state.value[key]

    companion object {
        /**
         * Unknown keys passed to get return null until put sets them.
         */
        internal val TOGGLE_DEFAULTS: Map<String, JsonElement> = mapOf(
            "listening_mode" to JsonPrimitive("wake_word"),
            "camera_streaming_enabled" to JsonPrimitive(true),
            "audio_capture_enabled" to JsonPrimitive(true),
            "transcription_enabled" to JsonPrimitive(false),
            "battery_save_mode" to JsonPrimitive(false),
            "voice_confirmations" to JsonPrimitive(true),
            "audio_video_coexistence_policy" to JsonPrimitive("prefer_video"),
            "privacy_mode" to JsonPrimitive(false)
        )
    }
}
