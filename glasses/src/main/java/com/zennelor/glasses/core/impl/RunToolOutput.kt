package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.assistant.ToolDefinition
import com.zennelor.glasses.core.assistant.ToolResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Run a tool body with the given arguments, yielding its result. */
internal class RunToolOutput(
  private val tool: ToolDefinition,
  private val args: JsonObject,
) : suspend (CoroutineScope) -> ToolResult {
  /**
   * Failures are not caught, so exceptions from the tool body reach the caller.
   */
  override suspend operator fun invoke(scope: CoroutineScope) = tool.body(args)
}
