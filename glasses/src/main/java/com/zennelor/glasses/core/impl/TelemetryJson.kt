package com.zennelor.glasses.core.impl

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The body of `POST /api/telemetry/events`: one JSON object with the context fields and an
 * `events` array.
 *
 * ```
 * {"appId":"com.ex","accountId":null,"sessionId":null,"anonymousDeviceId":"dev_…",
 *  "installId":null,"sdkVersion":"1.0.0","platform":"android","platformVersion":"15",
 *  "vendorId":"meta","modelId":"rayban_meta","environment":"development","consent":true,
 *  "events":[{"eventId":"tev_…","clientTimestamp":"2026-01-01T00:00:00Z","category":"custom",
 *             "name":"clicked","userSegment":null,"properties":{"n":1}}]}
 * ```
 *
 * Vendor and model are read from the context when the batch is encoded. Property values are
 * strings, numbers, booleans or null (see `sanitizeProperties`); anything else is written as
 * its string form.
 */
internal object TelemetryJson {
    fun encodeBatch(batch: List<TelemetryEventRecord>, ctx: TelemetryContext): String =
        buildJsonObject {
            put("appId", ctx.appId)
            put("accountId", ctx.accountId)
            put("sessionId", ctx.sessionId)
            put("anonymousDeviceId", ctx.anonymousDeviceId)
            put("installId", ctx.installId)
            put("sdkVersion", ctx.sdkVersion)
            put("platform", ctx.platform)
            put("platformVersion", ctx.platformVersion)
            put("vendorId", ctx.resolveVendorId())
            put("modelId", ctx.resolveModelId())
            put("environment", ctx.environment)
            put("consent", ctx.consent)
            put("events", buildJsonArray { batch.forEach { add(encodeEvent(it)) } })
        }.toString()

    private fun encodeEvent(record: TelemetryEventRecord): JsonObject = buildJsonObject {
        put("eventId", record.eventId)
        put("clientTimestamp", record.clientTimestamp)
        put("category", record.category)
        put("name", record.name)
        put("userSegment", record.userSegment)
        put("properties", JsonObject(record.properties.mapValues { (_, v) -> propertyValue(v) }))
    }

    private fun propertyValue(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
}
