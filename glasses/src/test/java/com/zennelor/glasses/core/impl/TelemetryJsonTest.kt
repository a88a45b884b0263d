/*
 * Encodes a two-event batch with TelemetryJson.encodeBatch and parses the result back. It checks
 * the context fields at the top level and each event's fields and sanitized properties. Comparing
 * parsed JSON keeps the check independent of key order and spacing.
 */
package com.zennelor.glasses.core.impl

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** The telemetry batch body: context fields once, events in order, properties as JSON values. */
class TelemetryJsonTest {

    @Test
    fun batchBody() {
        // resolveModelId captures this variable, and it stays null until after the context and
        // events exist.
        var model: String? = null
        val ctx = TelemetryContext(
            endpoint = "https://telemetry.backend.example/api/telemetry/events",
            appId = "com.ex",
            accountId = null,
            sessionId = null,
            anonymousDeviceId = "dev_1",
            sdkVersion = "1.0.0",
            resolveVendorId = { "meta" },
            platform = "android",
            platformVersion = "15",
            resolveModelId = { model },
            environment = "development",
            consent = true,
            installId = "di_9",
        )
        // The nested map is absent from the encoded properties, while the null entry survives as a
        // JSON null.
        val props = sanitizeProperties(mapOf("n" to 1, "ok" to true, "s" to "x", "none" to null, "nested" to mapOf("a" to 1)))
        val batch = listOf(
            TelemetryEventRecord("tev_1", toIsoTimestamp(0), "custom", "clicked", "beta", props, 0),
            TelemetryEventRecord("tev_2", toIsoTimestamp(1000), "runtime", "app.initialized", null, emptyMap(), 1000),
        )
        // The model is read when the batch is encoded, not when the context was built.
        model = "rayban_meta"
        val body = Json.parseToJsonElement(TelemetryJson.encodeBatch(batch, ctx)).jsonObject

        assertEquals("com.ex", body["appId"]!!.jsonPrimitive.content)
        assertEquals("dev_1", body["anonymousDeviceId"]!!.jsonPrimitive.content)
        assertEquals("di_9", body["installId"]!!.jsonPrimitive.content)
        assertEquals("meta", body["vendorId"]!!.jsonPrimitive.content)
        assertEquals("rayban_meta", body["modelId"]!!.jsonPrimitive.content)
        // A null context field is written as an explicit JSON null, not left out.
        assertEquals(JsonNull, body["accountId"])
        assertEquals(JsonPrimitive(true), body["consent"])

        val events = body["events"]!!.jsonArray
        // Events keep the order of the list passed in.
        assertEquals(listOf("tev_1", "tev_2"), events.map { it.jsonObject["eventId"]!!.jsonPrimitive.content })
        val first = events[0].jsonObject
        // toIsoTimestamp(0) gives the start of the epoch in UTC, with a trailing Z.
        assertEquals("1970-01-01T00:00:00Z", first["clientTimestamp"]!!.jsonPrimitive.content)
        assertEquals("custom", first["category"]!!.jsonPrimitive.content)
        assertEquals("beta", first["userSegment"]!!.jsonPrimitive.content)
        val p = first["properties"]!!.jsonObject
        assertEquals(setOf("n", "ok", "s", "none"), p.keys)
        assertEquals(JsonPrimitive(1), p["n"])
        assertEquals(JsonPrimitive(true), p["ok"])
        assertEquals(JsonPrimitive("x"), p["s"])
        assertEquals(JsonNull, p["none"])
        // The second event's null segment is likewise written as a JSON null.
        assertEquals(JsonNull, events[1].jsonObject["userSegment"])
    }
}
