/*
 * Formats epoch milliseconds as ISO-8601 UTC text and filters event properties down to string,
 * number, boolean or null values.
 */
@file:JvmName("DefaultTelemetryClientKt")

package com.zennelor.glasses.core.impl

import java.time.Instant
import java.util.LinkedHashMap

internal fun toIsoTimestamp(epochMs: Long): String {
    // For example, 0 gives "1970-01-01T00:00:00Z".
    return Instant.ofEpochMilli(epochMs).toString()
}

internal fun sanitizeProperties(input: Map<String, Any?>): Map<String, Any?> {
    // Allow only primitives (string/number/boolean) or null. Drop nested objects/arrays.
    val out = LinkedHashMap<String, Any?>(input.size)
    for ((k, v) in input) {
        if (v == null) {
            out[k] = null
            continue
        }
        when (v) {
            is String, is Number, is Boolean -> out[k] = v
            else -> Unit
        }
    }
    return out
}
