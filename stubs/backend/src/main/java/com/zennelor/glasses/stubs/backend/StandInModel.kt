// Stand-in for the SDK maker's backend, which cannot be had: a plain model whose replies are
// computed from the request, and the OpenAI-style chat-completions answers built from them.
package com.zennelor.glasses.stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.concurrent.atomic.AtomicInteger

/** One message as the model reads it; [toolName] names the tool a `tool` message answers. */
data class Msg(val role: String, val text: String, val toolName: String? = null)

/** A tool offered to the model: its name and JSON-schema parameters. */
data class Tool(val name: String, val parameters: JsonObject?)

sealed class Reply {
    data class Text(val text: String) : Reply()
    data class Call(val name: String, val arguments: String) : Reply()
}

/**
 * The rules, first match wins:
 *  1. the last message is a tool result → "The <tool> tool returned: <result>.";
 *  2. JSON output asked (`response_format` json_object: memory extraction) → the profile found
 *     after "Existing profile:" merged with facts the user lines state ("my name is X" → name,
 *     "I live in X" → home_city, "I like/love X" → preferences);
 *  3. a tool whose name (or the name with spaces for `_`) appears in the last user message → a call
 *     to it; its first string parameter gets the words after the name;
 *  4. a system prompt about summarizing (compaction) → "Summary: " + the `User:` lines;
 *  5. a message asking to greet → "Hello! How can I help you today?";
 *  6. otherwise → "You said: <last user message>."
 */
object StandInModel {
    private val ids = AtomicInteger()

    fun reply(messages: List<Msg>, tools: List<Tool>, jsonOutput: Boolean = false): Reply {
        val last = messages.lastOrNull { it.role != "system" }
        if (last?.role == "tool") return Reply.Text("The ${last.toolName ?: "tool"} tool returned: ${last.text.trim().take(200)}.")
        val said = messages.lastOrNull { it.role == "user" }?.text?.trim().orEmpty()
        if (jsonOutput) return Reply.Text(profile(said).toString())
        for (tool in tools) {
            val at = mention(said, tool.name) ?: continue
            return Reply.Call(tool.name, arguments(tool, said.substring(at).trim(' ', '.', '!', '?', ',')))
        }
        if (messages.any { it.role == "system" && it.text.contains("summar", ignoreCase = true) }) {
            val lines = said.lines().filter { it.startsWith("User:") }.map { it.removePrefix("User:").trim() }
            return Reply.Text("Summary: the user said " + (lines.ifEmpty { listOf(said) }).joinToString("; ") + ".")
        }
        if (said.contains("greet", ignoreCase = true)) return Reply.Text("Hello! How can I help you today?")
        return Reply.Text("You said: ${said.take(200).trimEnd('.', '!', '?')}.")
    }

    /** The index just past the mention of [name] in [text], or null. */
    private fun mention(text: String, name: String): Int? =
        listOf(name, name.replace('_', ' ')).firstNotNullOfOrNull { n ->
            text.indexOf(n, ignoreCase = true).takeIf { it >= 0 }?.let { it + n.length }
        }

    private fun arguments(tool: Tool, rest: String): String {
        val props = tool.parameters?.get("properties") as? JsonObject
        val key = props?.entries?.firstOrNull { (it.value as? JsonObject)?.get("type")?.str() == "string" }?.key
        return buildJsonObject { if (key != null && rest.isNotEmpty()) put(key, rest) }.toString()
    }

    private fun profile(text: String): JsonObject {
        val existing = text.substringAfter("Existing profile:", "").substringBefore("Conversation:").trim()
        val out = LinkedHashMap<String, JsonElement>(runCatching { JsonText.parse(existing).jsonObject }.getOrDefault(JsonObject(emptyMap())))
        val said = text.lines().filter { it.startsWith("User:") }.ifEmpty { listOf(text) }.joinToString("\n")
        Regex("my name is (\\w+)", RegexOption.IGNORE_CASE).find(said)?.let { out["name"] = JsonPrimitive(it.groupValues[1]) }
        Regex("I live in ([A-Za-z ]+)", RegexOption.IGNORE_CASE).find(said)?.let { out["home_city"] = JsonPrimitive(it.groupValues[1].trim()) }
        val likes = Regex("I (?:like|love) ([^.,!?\\n]+)", RegexOption.IGNORE_CASE).findAll(said).map { it.groupValues[1].trim() }.toList()
        if (likes.isNotEmpty()) {
            val before = (out["preferences"] as? JsonArray)?.mapNotNull { it.str() }.orEmpty()
            out["preferences"] = JsonArray((before + likes).distinct().map(::JsonPrimitive))
        }
        return JsonObject(out)
    }

    /** The messages of a chat-completions body; content parts other than text read as "[image]". */
    fun messages(body: JsonObject): List<Msg> {
        val callNames = HashMap<String, String>()
        return (body["messages"] as? JsonArray).orEmpty().map { el ->
            val m = el.jsonObject
            (m["tool_calls"] as? JsonArray)?.forEach { tc ->
                val o = tc.jsonObject
                o["id"]?.str()?.let { id -> callNames[id] = (o["function"] as? JsonObject)?.get("name")?.str().orEmpty() }
            }
            val text = when (val c = m["content"]) {
                is JsonArray -> c.joinToString(" ") { (it as? JsonObject)?.get("text")?.str() ?: "[image]" }
                else -> c?.str().orEmpty()
            }
            Msg(m["role"]?.str().orEmpty(), text, m["tool_call_id"]?.str()?.let { callNames[it] })
        }
    }

    /** Answers a chat-completions body: a JSON completion, or SSE chunks ending in `[DONE]` when `stream` is true. */
    fun complete(body: JsonObject): String {
        val messages = messages(body)
        val tools = (body["tools"] as? JsonArray).orEmpty().mapNotNull { t ->
            val f = (t as? JsonObject)?.get("function") as? JsonObject ?: return@mapNotNull null
            f["name"]?.str()?.let { Tool(it, f["parameters"] as? JsonObject) }
        }
        val json = ((body["response_format"] as? JsonObject)?.get("type"))?.str() == "json_object"
        var reply = reply(messages, tools, json)
        val max = (body["max_tokens"] as? JsonPrimitive)?.intOrNull
        if (reply is Reply.Text && max != null && !json) reply = Reply.Text(reply.text.split(' ').take(max).joinToString(" "))
        val id = "chatcmpl-${ids.incrementAndGet()}"
        val model = body["model"]?.str() ?: "stand-in"
        val promptTokens = messages.sumOf { words(it.text) }
        val completionTokens = when (reply) { is Reply.Text -> words(reply.text); is Reply.Call -> words(reply.arguments) + 1 }
        val usage = buildJsonObject {
            put("prompt_tokens", promptTokens); put("completion_tokens", completionTokens)
            put("total_tokens", promptTokens + completionTokens)
            putJsonObject("prompt_tokens_details") { put("cached_tokens", 0) }
        }
        val finish = if (reply is Reply.Call) "tool_calls" else "stop"
        val callId = "call_${ids.incrementAndGet()}"
        if ((body["stream"] as? JsonPrimitive)?.contentOrNull != "true") {
            return buildJsonObject {
                put("id", id); put("object", "chat.completion"); put("model", model)
                putJsonArray("choices") {
                    add(buildJsonObject {
                        put("index", 0); put("finish_reason", finish)
                        putJsonObject("message") {
                            put("role", "assistant")
                            when (reply) {
                                is Reply.Text -> put("content", reply.text)
                                is Reply.Call -> {
                                    put("content", JsonNull)
                                    put("tool_calls", buildJsonArray { add(call(callId, reply.name, reply.arguments)) })
                                }
                            }
                        }
                    })
                }
                put("usage", usage)
            }.toString()
        }
        fun chunk(delta: JsonObject?, finishReason: String? = null, usage: JsonObject? = null) = "data: " + buildJsonObject {
            put("id", id); put("object", "chat.completion.chunk"); put("model", model)
            putJsonArray("choices") {
                if (delta != null) add(buildJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finishReason) })
            }
            if (usage != null) put("usage", usage)
        } + "\n\n"
        val sse = StringBuilder(chunk(buildJsonObject { put("role", "assistant") }))
        when (reply) {
            is Reply.Text -> Regex("\\S+\\s*").findAll(reply.text).forEach { sse.append(chunk(buildJsonObject { put("content", it.value) })) }
            is Reply.Call -> {
                val head = call(callId, reply.name, "")
                sse.append(chunk(buildJsonObject { putJsonArray("tool_calls") { add(JsonObject(head + ("index" to JsonPrimitive(0)))) } }))
                sse.append(chunk(buildJsonObject {
                    putJsonArray("tool_calls") { add(buildJsonObject { put("index", 0); putJsonObject("function") { put("arguments", reply.arguments) } }) }
                }))
            }
        }
        sse.append(chunk(JsonObject(emptyMap()), finish))
        if ((body["stream_options"] as? JsonObject)?.get("include_usage")?.str() == "true") sse.append(chunk(null, usage = usage))
        return sse.append("data: [DONE]\n\n").toString()
    }

    private fun call(id: String, name: String, arguments: String) = buildJsonObject {
        put("id", id); put("type", "function")
        putJsonObject("function") { put("name", name); put("arguments", arguments) }
    }

    private fun words(s: String) = s.split(Regex("\\s+")).count { it.isNotEmpty() }
}

internal fun JsonElement.str(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

internal object JsonText {
    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true; isLenient = true }
    fun parse(text: String): JsonElement = json.parseToJsonElement(text)
}
