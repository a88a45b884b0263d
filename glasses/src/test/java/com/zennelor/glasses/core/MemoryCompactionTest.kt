/*
 * Tests the pure helpers behind conversation memory. They build chat-completion request bodies
 * from realtime turns, read the reply text, pull a JSON profile out of a reply and render that
 * profile as lines. A shared four-turn transcript (user text, assistant text, tool call, tool
 * result) feeds the body builders, and completion wraps any text as a minimal chat reply.
 */
package com.zennelor.glasses.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MemoryCompactionTest {

    private val turns = listOf(
        RealtimeTurn.UserText("my name is Ada", 1),
        RealtimeTurn.AssistantText("hi Ada", 2),
        RealtimeTurn.ToolCall("lights_on", "c1", "{\"room\":\"hall\"}", 3),
        RealtimeTurn.ToolResult("c1", "on", 4),
    )

    /**
     * JsonPrimitive(content) renders as a quoted, escaped JSON string, so content with quotes or
     * newlines still gives valid JSON.
     */
    private fun completion(content: String) =
        """{"id":"x","choices":[{"index":0,"message":{"role":"assistant","content":${JsonPrimitive(content)}}}]}"""

    /**
     * Requires exactly a system message followed by a user message, and returns the parsed body
     * together with the user message's text, where the transcript appears.
     */
    private fun userMessage(body: String): Pair<JsonObject, String> {
        val root = Json.parseToJsonElement(body).jsonObject
        val messages = root["messages"]!!.jsonArray
        assertEquals(listOf("system", "user"), messages.map { it.jsonObject["role"]!!.jsonPrimitive.content })
        return root to messages[1].jsonObject["content"]!!.jsonPrimitive.content
    }

    @Test
    fun requestBodiesAreNonStreamingChatCallsOverTheWholeTranscript() {
        val (compaction, transcript) = userMessage(compactionRequestBody("m1", turns))
        assertEquals("m1", compaction["model"]!!.jsonPrimitive.content)
        // Compaction sends stream as false and sets no response_format, unlike the extract body,
        // which asks for a JSON object.
        assertEquals("false", compaction["stream"]!!.jsonPrimitive.content)
        assertFalse(compaction.containsKey("response_format"))
        for (part in listOf("User: my name is Ada", "Assistant: hi Ada", "lights_on", "{\"room\":\"hall\"}", "Tool result: on")) {
            assertTrue(part, transcript.contains(part))
        }

        val (extract, text) = userMessage(memoryExtractRequestBody("m2", "{\"name\":\"Bo\"}", turns, "2026-01-02T03:04:05Z"))
        assertEquals("m2", extract["model"]!!.jsonPrimitive.content)
        assertEquals("json_object", extract["response_format"]!!.jsonObject["type"]!!.jsonPrimitive.content)
        assertTrue(text.contains("2026-01-02T03:04:05Z"))
        assertTrue(text.contains("{\"name\":\"Bo\"}"))
        assertTrue(text.contains("User: my name is Ada"))
        // With no existing profile, the prompt still embeds an empty object.
        val (_, noProfile) = userMessage(memoryExtractRequestBody("m2", null, turns, "now"))
        assertTrue(noProfile.contains("Existing profile:\n{}"))
    }

    @Test
    fun replyContentIsTrimmedTextOrNull() {
        // Whitespace around the reply text is trimmed.
        assertEquals("a summary", chatCompletionContent(completion("  a summary \n")))
        // Content given as a list of text parts is joined with no separator.
        assertEquals(
            "ab",
            chatCompletionContent("""{"choices":[{"message":{"content":[{"type":"text","text":"a"},{"type":"text","text":"b"}]}}]}"""),
        )
        // Empty, non-JSON, wrongly shaped, choiceless, whitespace-only and null-content replies
        // all give null instead of throwing.
        for (bad in listOf("", "not json", "[]", "{}", """{"choices":[]}""", completion("   "),
            """{"choices":[{"message":{"content":null}}]}""")) {
            assertNull(bad, chatCompletionContent(bad))
        }
    }

    @Test
    fun extractedProfileIsTheReplysJsonObject() {
        // The object is serialised again in compact form, so the space after the colon disappears.
        assertEquals("""{"name":"Ada"}""", memoryExtractedProfile(completion("{\"name\": \"Ada\"}")))
        // A fenced json code block around the object is removed first.
        assertEquals("""{"name":"Ada"}""", memoryExtractedProfile(completion("```json\n{\"name\":\"Ada\"}\n```")))
        // An array is not a profile, and neither is plain prose or a body that is not a
        // completion.
        assertNull(memoryExtractedProfile(completion("[1, 2]")))
        assertNull(memoryExtractedProfile(completion("no profile here")))
        assertNull(memoryExtractedProfile("garbage"))
    }

    @Test
    fun profileRendersOneLinePerNonEmptyTopic() {
        val text = memoryProfileRender("""{"name":"Ada","home_city":"Paris","likes":["tea","chess"],"empty":"","none":null,"list":[]}""")!!
        val lines = text.lines()
        // The first line is a heading that is not pinned here, and the three topic lines follow
        // it. Underscores in keys become spaces and list values are joined by a comma; empty
        // strings, nulls and empty lists are left out.
        assertEquals(4, lines.size)
        assertEquals(listOf("- name: Ada", "- home city: Paris", "- likes: tea, chess"), lines.drop(1))
        // Null, empty, all-empty, non-JSON and non-object inputs give null instead of a heading
        // with no topics.
        for (nothing in listOf(null, "", "{}", """{"a":""}""", "not json", "[1]")) {
            assertNull(nothing, memoryProfileRender(nothing))
        }
    }
}
