/*
 * Holds a tool call's outcome: output text on success, or an error message.
 */
package com.zennelor.glasses.core.assistant

sealed class ToolResult {
    data class Ok(val output: String) : ToolResult()
    data class Err(val message: String) : ToolResult()
}
