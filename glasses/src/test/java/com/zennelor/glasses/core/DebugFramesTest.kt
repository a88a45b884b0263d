/*
 * Tests for the debug channel. The outbound frame builders are parsed back with kotlinx Json to
 * check their fields, and inbound text is sorted into Ignore, Ack or Inject.
 */
package com.zennelor.glasses.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DebugFramesTest {

    /**
     * jsonObject throws if the frame is not a JSON object, which fails the test.
     */
    private fun parse(frame: String) = Json.parseToJsonElement(frame).jsonObject

    @Test
    fun outboundFramesCarryTheirFieldsAndNormaliseSeverity() {
        val init = parse(debugSessionInitFrame("debug_dev_1", "di_2", null))
        assertEquals("session_init", init["type"]!!.jsonPrimitive.content)
        assertEquals("debug_dev_1", init["clientId"]!!.jsonPrimitive.content)
        assertEquals("di_2", init["deviceInstallId"]!!.jsonPrimitive.content)
        // A null id is left out of the frame instead of being written as JSON null.
        assertFalse("null ids are left out", init.containsKey("projectInstallId"))

        val event = parse(debugEventFrame("toggle", "WARN", "toggle \"privacy_mode\""))
        assertEquals("debug_event", event["type"]!!.jsonPrimitive.content)
        assertEquals("toggle", event["eventType"]!!.jsonPrimitive.content)
        // Severity is lowercased, and an unrecognised level such as fatal becomes "info".
        assertEquals("warn", event["severity"]!!.jsonPrimitive.content)
        assertEquals("toggle \"privacy_mode\"", event["message"]!!.jsonPrimitive.content)
        assertEquals("info", parse(debugEventFrame("log", "fatal", "x"))["severity"]!!.jsonPrimitive.content)
    }

    @Test
    fun inboundFramesAreSortedIntoIgnoreAckAndInject() {
        // Text is ignored when it is not JSON, not an object, has no type or an unknown type, or
        // when its inject text is blank or not a string.
        assertEquals(DebugInbound.Ignore, classifyDebugInbound("not json"))
        assertEquals(DebugInbound.Ignore, classifyDebugInbound("[1,2]"))
        assertEquals(DebugInbound.Ignore, classifyDebugInbound("""{"text":"hi"}"""))
        assertEquals(DebugInbound.Ignore, classifyDebugInbound("""{"type":"pong"}"""))
        assertEquals(DebugInbound.Ignore, classifyDebugInbound("""{"type":"inject","text":"  "}"""))
        assertEquals(DebugInbound.Ignore, classifyDebugInbound("""{"type":"inject","text":5}"""))
        assertEquals(DebugInbound.Ack, classifyDebugInbound("""{"type":"ack"}"""))
        // session_init_ack counts as an Ack like plain ack, whatever else the frame carries.
        assertEquals(DebugInbound.Ack, classifyDebugInbound("""{"type":"session_init_ack","ok":true}"""))
        assertEquals(
            DebugInbound.Inject("debug inject: \"turn on the lights\""),
            classifyDebugInbound("""{"type":"inject","text":" turn on the lights ","role":"user"}"""),
        )
        assertEquals(
            DebugInbound.Inject("debug inject: \"battery is low\""),
            classifyDebugInbound("""{"type":"inject","transcript":"battery is low","role":"system"}"""),
        )
        // A 100-character text is cut to its first 80 characters followed by an ellipsis.
        val long = "a".repeat(100)
        assertEquals(
            DebugInbound.Inject("debug inject: \"${"a".repeat(80)}…\""),
            classifyDebugInbound("""{"type":"inject","text":"$long"}"""),
        )
    }
}
