package com.zennelor.glasses.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/*
 * Wire frames of the debug backend channel ([BackendDebugChannel]). Every frame is one JSON object
 * with a string `type`:
 *  - outbound `session_init`: sent first on every (re)connect;
 *  - outbound `debug_event`: one per forwarded runtime event;
 *  - inbound `ack` (or any `*_ack`): the backend acknowledging a frame, nothing to do;
 *  - inbound `inject`: a command for the assistant, `{"type":"inject","text":"…"}` (or
 *    `"transcript"` for `"text"`, and `"role":"system"` for system context); the whole object is
 *    handed on.
 */

private val debugJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** The four severities the debug wire knows; anything else is sent as `info`. */
private val DEBUG_SEVERITIES = setOf("debug", "info", "warn", "error")

/** Longest inject text quoted in the breadcrumb label; the envelope itself is never cut. */
private const val INJECT_LABEL_MAX_CHARS = 80

/**
 * The `session_init` frame: `{"type":"session_init","clientId":…,"platform":"android",
 * "deviceInstallId":…,"projectInstallId":…}`. Null ids are left out rather than sent as null.
 */
fun debugSessionInitFrame(clientId: String, deviceInstallId: String?, projectInstallId: String?): String =
    buildJsonObject {
        put("type", "session_init")
        put("clientId", clientId)
        put("platform", "android")
        deviceInstallId?.let { put("deviceInstallId", it) }
        projectInstallId?.let { put("projectInstallId", it) }
    }.toString()

/**
 * One `debug_event` frame: `{"type":"debug_event","eventType":…,"severity":…,"message":…}`.
 * A severity outside debug/info/warn/error (compared without case) is sent as `info`.
 */
fun debugEventFrame(eventType: String, severity: String, message: String): String {
    val wireSeverity = severity.lowercase().takeIf { it in DEBUG_SEVERITIES } ?: "info"
    return buildJsonObject {
        put("type", "debug_event")
        put("eventType", eventType)
        put("severity", wireSeverity)
        put("message", message)
    }.toString()
}

/**
 * Sorts one inbound debug-socket frame:
 *  - not a JSON object, no string `type`, or an unknown type → [DebugInbound.Ignore];
 *  - `ack` or a type ending in `_ack` → [DebugInbound.Ack];
 *  - `inject` with a non-blank string `text` (else `transcript`) → [DebugInbound.Inject] whose
 *    label is the breadcrumb logged for it (`debug inject: "<text>"`, the text cut to 80
 *    characters); an inject without text is ignored.
 */
fun classifyDebugInbound(frameJson: String): DebugInbound {
    val obj = runCatching { debugJson.parseToJsonElement(frameJson) as? JsonObject }.getOrNull()
        ?: return DebugInbound.Ignore
    val type = (obj["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: return DebugInbound.Ignore
    return when {
        type == "ack" || type.endsWith("_ack") -> DebugInbound.Ack
        type == "inject" -> {
            val text = ((obj["text"] ?: obj["transcript"]) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                ?.trim()?.takeIf { it.isNotEmpty() }
                ?: return DebugInbound.Ignore
            val quoted = if (text.length > INJECT_LABEL_MAX_CHARS) {
                text.take(INJECT_LABEL_MAX_CHARS) + "…"
            } else {
                text
            }
            DebugInbound.Inject("debug inject: \"$quoted\"")
        }
        else -> DebugInbound.Ignore
    }
}
