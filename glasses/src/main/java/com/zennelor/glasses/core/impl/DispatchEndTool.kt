package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.assistant.ToolDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Runs the end tool's body with empty arguments, ignoring failures. */
internal class DispatchEndTool(private val tool: ToolDefinition) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // The end tool always gets an empty JSON object, and its result is discarded.
    runCatching { tool.body(JsonObject(emptyMap())) }
  }
}
