/*
 * Reads the tool calls out of a Qwen-style generation. The model writes each call as a JSON object
 * between `<tool_call>` and `</tool_call>`, `{"name": "...", "arguments": {...}}`, and may think
 * aloud between `<think>` and `</think>`. What is left outside both is the prose meant for the user.
 */
package com.zennelor.glasses.local

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object QwenToolCalls {

    const val CALL_OPEN = "<tool_call>"
    const val CALL_CLOSE = "</tool_call>"
    const val THINK_OPEN = "<think>"
    const val THINK_CLOSE = "</think>"

    /** One requested call: the tool [name] and its arguments as JSON object text. */
    data class Call(val name: String, val argsJson: String)

    /** A parsed generation: its [calls] in order and the [prose] around them, trimmed. */
    data class Parsed(val calls: List<Call>, val prose: String)

    private val json = Json { isLenient = true }

    /**
     * Splits [text] into calls and prose. A block left open at the end (the generation hit its
     * cap) runs to the end of the text. A call whose body is not a JSON object with a name is
     * dropped; `arguments` given as a JSON string is taken as the text it holds, and missing
     * arguments read as `{}`.
     */
    fun parse(text: String): Parsed {
        val calls = mutableListOf<Call>()
        val prose = StringBuilder()
        var i = 0
        while (i < text.length) {
            val call = text.indexOf(CALL_OPEN, i).let { if (it < 0) Int.MAX_VALUE else it }
            val think = text.indexOf(THINK_OPEN, i).let { if (it < 0) Int.MAX_VALUE else it }
            val start = minOf(call, think)
            if (start == Int.MAX_VALUE) {
                prose.append(text, i, text.length)
                break
            }
            prose.append(text, i, start)
            val (open, close) = if (start == call) CALL_OPEN to CALL_CLOSE else THINK_OPEN to THINK_CLOSE
            val bodyStart = start + open.length
            val end = text.indexOf(close, bodyStart).let { if (it < 0) text.length else it }
            if (start == call) parseCall(text.substring(bodyStart, end))?.let { calls += it }
            i = minOf(text.length, end + close.length)
        }
        return Parsed(calls, prose.toString().trim())
    }

    private fun parseCall(body: String): Call? {
        val obj = runCatching { json.parseToJsonElement(body.trim()) as? JsonObject }.getOrNull() ?: return null
        val name = (obj["name"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: return null
        val args = when (val a = obj["arguments"]) {
            null -> "{}"
            is JsonPrimitive -> if (a.isString) a.content else a.toString()
            else -> a.toString()
        }
        return Call(name, args)
    }
}
