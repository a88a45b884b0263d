package com.zennelor.glasses.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// Request bodies and response parsing of the two chat-completions jobs of the assistant: history
// compaction (a summary of older turns) and persistent memory (a profile of the user).

private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

private const val COMPACTION_PROMPT =
    "You compress the earlier part of a voice conversation between a user and an assistant. " +
        "Write a short plain-text summary that keeps the facts, names, numbers, decisions, open " +
        "questions and tool results the assistant will need to carry on. No preamble."

private const val MEMORY_PROMPT =
    "You maintain a long-term memory profile of a user from their conversations with a voice " +
        "assistant. Return the updated profile as one JSON object and nothing else. Keys are short " +
        "snake_case topics (for example name, home_city, preferences); values are strings or " +
        "arrays of strings. Keep what still holds from the existing profile, add durable facts " +
        "and preferences the user stated, drop what they corrected, and leave out small talk, " +
        "one-off requests and anything the assistant said about itself."

/** Model used for compaction and memory extraction when none is configured. */
fun compactionDefaultModel(): String = "gpt-4o-mini"

/** One line per turn, as the summarizing model reads a conversation. */
private fun transcriptOf(turns: List<RealtimeTurn>): String = turns.joinToString("\n") { turn ->
    when (turn) {
        is RealtimeTurn.UserText -> "User: ${turn.text}"
        is RealtimeTurn.AssistantText -> "Assistant: ${turn.text}"
        is RealtimeTurn.ToolCall -> "Tool call ${turn.name}: ${turn.argsJson}"
        is RealtimeTurn.ToolResult -> "Tool result: ${turn.output}"
    }
}

/** A non-streaming chat-completions body of a system prompt and one user message. */
private fun chatBody(model: String, system: String, user: String, jsonOutput: Boolean): String =
    buildJsonObject {
        put("model", model)
        put("stream", false)
        putJsonArray("messages") {
            addJsonObject { put("role", "system"); put("content", system) }
            addJsonObject { put("role", "user"); put("content", user) }
        }
        if (jsonOutput) putJsonObject("response_format") { put("type", "json_object") }
    }.toString()

/** Chat-completions body asking [model] to summarize [turns]. */
fun compactionRequestBody(model: String, turns: List<RealtimeTurn>): String =
    chatBody(model, COMPACTION_PROMPT, "Conversation:\n${transcriptOf(turns)}", jsonOutput = false)

/**
 * The reply text of a chat-completions response (`choices[0].message.content`, a string or a list
 * of text parts), trimmed; null when the body is not such a response or the text is blank.
 */
fun chatCompletionContent(responseBody: String): String? {
    val root = runCatching { lenientJson.parseToJsonElement(responseBody) }.getOrNull() as? JsonObject
        ?: return null
    val choice = (root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return null
    val content = (choice["message"] as? JsonObject)?.get("content") ?: return null
    val text = when (content) {
        is JsonPrimitive -> if (content is JsonNull) null else content.contentOrNull
        is JsonArray -> content.mapNotNull { part ->
            ((part as? JsonObject)?.get("text") as? JsonPrimitive)?.contentOrNull
        }.joinToString("")
        else -> null
    }
    return text?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * Chat-completions body asking [model] for the user's profile updated from [turns]. The existing
 * profile (none ⇒ `{}`) and the current time [nowIso] (so relative dates become absolute) go with
 * the conversation; the reply is asked for as a JSON object.
 */
fun memoryExtractRequestBody(
    model: String,
    existingProfileJson: String?,
    turns: List<RealtimeTurn>,
    nowIso: String,
): String {
    val user = buildString {
        append("Current time: ").append(nowIso).append("\n\n")
        append("Existing profile:\n").append(existingProfileJson?.takeIf { it.isNotBlank() } ?: "{}")
        append("\n\nConversation:\n").append(transcriptOf(turns))
    }
    return chatBody(model, MEMORY_PROMPT, user, jsonOutput = true)
}

/**
 * The profile a memory-extraction response carries, as compact JSON: the reply text with any
 * code fence removed, from its first `{` to its last `}`, which must parse as a JSON object.
 * Null otherwise.
 */
fun memoryExtractedProfile(responseBody: String): String? {
    val text = chatCompletionContent(responseBody) ?: return null
    val start = text.indexOf('{')
    val end = text.lastIndexOf('}')
    if (start < 0 || end <= start) return null
    val obj = runCatching { lenientJson.parseToJsonElement(text.substring(start, end + 1)) }
        .getOrNull() as? JsonObject ?: return null
    return obj.toString()
}

/**
 * A stored profile as system-prompt text: a heading, then one `- topic: value` line per non-empty
 * entry (underscores in topics become spaces, arrays are joined with commas, nested objects are
 * written as JSON). Null for a missing, unparsable or empty profile.
 */
fun memoryProfileRender(profileJson: String?): String? {
    if (profileJson.isNullOrBlank()) return null
    val profile = runCatching { lenientJson.parseToJsonElement(profileJson) }.getOrNull() as? JsonObject
        ?: return null
    val lines = profile.mapNotNull { (key, value) ->
        renderValue(value)?.let { "- ${key.replace('_', ' ')}: $it" }
    }
    if (lines.isEmpty()) return null
    return "What you remember about the user from earlier conversations:\n" + lines.joinToString("\n")
}

private fun renderValue(value: JsonElement): String? = when (value) {
    is JsonNull -> null
    is JsonPrimitive -> value.content.trim().takeIf { it.isNotEmpty() }
    is JsonArray -> value.mapNotNull(::renderValue).joinToString(", ").takeIf { it.isNotEmpty() }
    is JsonObject -> if (value.isEmpty()) null else value.toString()
}
