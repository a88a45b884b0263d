package com.zennelor.glasses.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Helpers for emitting display-runtime log events.
 */
object DisplayRuntimeEvents {
    /**
     * Fixed message key for this event; the url and error travel only in the payload, not in the
     * message.
     */
    const val VIDEO_ERROR_MESSAGE: String = "display.video_error"

    /**
     * Build a [RuntimeEvent.Log] for a warning-level video failure.
     * Empty or missing url and error are left out of the payload.
     */
    fun videoError(url: String?, error: String?): RuntimeEvent.Log {
        // With both inputs empty, the payload is an empty JSON object rather than null.
        val payload = mutableMapOf<String, JsonElement>()
        if (!url.isNullOrEmpty()) payload["url"] = JsonPrimitive(url)
        if (!error.isNullOrEmpty()) payload["error"] = JsonPrimitive(error)
        return RuntimeEvent.Log(
            level = LogLevel.WARN,
            message = VIDEO_ERROR_MESSAGE,
            payload = JsonObject(payload),
        )
    }
}
