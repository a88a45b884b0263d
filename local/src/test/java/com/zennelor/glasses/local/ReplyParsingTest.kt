package com.zennelor.glasses.local

import org.junit.Assert.assertEquals
import org.junit.Test

class ReplyParsingTest {

    @Test
    fun toolCallsAndThinkingAreSplitFromProse() {
        val r = QwenToolCalls.parse(
            "<think>the user wants light</think>Turning it on.\n<tool_call>\n{\"name\": \"lights\", " +
                "\"arguments\": {\"on\": true}}\n</tool_call>\n<tool_call>{\"name\":\"clock\",\"arguments\":\"{\\\"tz\\\":1}\"}</tool_call>",
        )
        assertEquals(listOf(QwenToolCalls.Call("lights", "{\"on\":true}"), QwenToolCalls.Call("clock", "{\"tz\":1}")), r.calls)
        assertEquals("Turning it on.", r.prose)
        // No arguments read as {}; a body that is not a named object is dropped; an open block runs to the end.
        assertEquals(listOf(QwenToolCalls.Call("x", "{}")), QwenToolCalls.parse("<tool_call>{\"name\":\"x\"}</tool_call>").calls)
        assertEquals(QwenToolCalls.Parsed(emptyList(), "Hi"), QwenToolCalls.parse("Hi<tool_call>{oops</tool_call>"))
        assertEquals(QwenToolCalls.Parsed(emptyList(), "Hello there."), QwenToolCalls.parse("Hello there.<think>cut off"))
    }

    @Test
    fun pumpCarriesSplitUtf8AndHidesBlocks() {
        val out = StringBuilder()
        val pump = StreamingReplyPump { out.append(it) }
        val bytes = "Grüße <think>hm</think>dir <tool_call>{\"name\":\"x\"}</tool_call>😀!".toByteArray()
        // Three bytes a piece: splits ü, ß, the emoji and every tag.
        bytes.toList().chunked(3).forEach { pump.feed(it.toByteArray()) }
        pump.finish()
        assertEquals("Grüße dir 😀!", out.toString())

        // A trailing half sequence becomes a replacement character; a lone "<" is shown.
        val tail = StringBuilder()
        StreamingReplyPump { tail.append(it) }.apply { feed("a <".toByteArray()); feed(byteArrayOf(0xC3.toByte())); finish() }
        assertEquals("a <\uFFFD", tail.toString())
    }
}
