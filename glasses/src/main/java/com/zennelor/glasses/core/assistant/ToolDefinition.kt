package com.zennelor.glasses.core.assistant

import kotlinx.serialization.json.JsonObject

/**
 * A tool the assistant can call. The [AssistantConfigBuilder.tool]
 * factories create one of these under the hood.
 *
 * [body] receives the call's JSON arguments and resolves to a [ToolResult].
 *
 * [schema] is the JSON Schema for the tool's inputs; `null` when none is given.
 *
 * [blocking] marks whether the tool should run to completion before anything else.
 */
data class ToolDefinition(
    val name: String,
    val description: String,
    val schema: JsonObject? = null,
    val blocking: Boolean = false,
    val body: suspend (JsonObject) -> ToolResult,
)
