package com.zennelor.glasses.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

/*
 * The connection page's JSON config, as the app ships it in `assets/zennelor.connection-page.json`
 * or as the backend serves it under `config` (ConnectionConfigSource):
 *
 *   {
 *     "schemaVersion": 1,
 *     "sections": { "capabilities": true, "toggles": false, "voiceCommands": true },
 *     "appearance": {
 *       "colors": { "primary": "#3B82F6", "surface": "#FF0A0A0F", ... },
 *       "typography": { "statusLabel": { "family": "Inter", "weight": 600, "size": 18 }, ... },
 *       "shapes": { "cardCornerRadius": 18, "sectionCornerRadius": 22, "chipCornerRadius": 13 }
 *     }
 *   }
 *
 * Every block and field is optional. Unknown keys are ignored, and a field of the wrong type or
 * with a bad value (a colour that is not hex, a weight outside 1..1000) reads as absent.
 */

/** The newest `schemaVersion` this SDK reads; a config without one is taken as this version. */
internal const val CONNECTION_PAGE_SCHEMA_VERSION: Int = 1

/**
 * Parses the connection page config [json]. Null when the text is not JSON or its root is not an
 * object; otherwise the tokens it carries, with [ConnectionPageTokens.unknownSchema] set when it
 * declares a schema newer than [CONNECTION_PAGE_SCHEMA_VERSION].
 */
fun parseConnectionPageConfig(json: String): ConnectionPageTokens? {
    val root = runCatching { Json.parseToJsonElement(json) }.getOrNull() as? JsonObject ?: return null
    val schemaVersion = root.int("schemaVersion") ?: CONNECTION_PAGE_SCHEMA_VERSION
    val appearance = root["appearance"] as? JsonObject
    return ConnectionPageTokens(
        schemaVersion = schemaVersion,
        unknownSchema = schemaVersion > CONNECTION_PAGE_SCHEMA_VERSION,
        sections = (root["sections"] as? JsonObject)?.let { s ->
            PageSectionTokens(
                capabilities = s.bool("capabilities"),
                toggles = s.bool("toggles"),
                voiceCommands = s.bool("voiceCommands"),
            )
        },
        colors = (appearance?.get("colors") as? JsonObject)?.let { c ->
            PageColorTokens(
                primary = c.color("primary"),
                surface = c.color("surface"),
                surfaceVariant = c.color("surfaceVariant"),
                onSurface = c.color("onSurface"),
                onSurfaceSecondary = c.color("onSurfaceSecondary"),
                onSurfaceMuted = c.color("onSurfaceMuted"),
                accent = c.color("accent"),
                success = c.color("success"),
                warning = c.color("warning"),
                error = c.color("error"),
                divider = c.color("divider"),
            )
        },
        typography = (appearance?.get("typography") as? JsonObject)?.let { t ->
            PageTypographyTokens(
                sectionLabel = t.textStyle("sectionLabel"),
                statusLabel = t.textStyle("statusLabel"),
                statusSub = t.textStyle("statusSub"),
                metaLabel = t.textStyle("metaLabel"),
                metaValue = t.textStyle("metaValue"),
                triggerPhrase = t.textStyle("triggerPhrase"),
                triggerBadge = t.textStyle("triggerBadge"),
                capabilityName = t.textStyle("capabilityName"),
            )
        },
        shapes = (appearance?.get("shapes") as? JsonObject)?.let { s ->
            PageShapeTokens(
                cardCornerRadius = s.radius("cardCornerRadius"),
                sectionCornerRadius = s.radius("sectionCornerRadius"),
                chipCornerRadius = s.radius("chipCornerRadius"),
            )
        },
    )
}

/**
 * Parses a hex colour as 32-bit ARGB: `#RRGGBB` (opaque) or `#AARRGGBB`, the `#` optional and
 * the digits in either case. Anything else is null.
 */
fun parseHexColor(raw: String): UInt? {
    val hex = raw.trim().removePrefix("#")
    if (hex.length != 6 && hex.length != 8 || !hex.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) return null
    val value = hex.toUInt(16)
    return if (hex.length == 6) value or 0xFF000000u else value
}

private fun JsonObject.primitive(key: String): JsonPrimitive? = get(key) as? JsonPrimitive

private fun JsonObject.int(key: String): Int? = primitive(key)?.takeIf { !it.isString }?.intOrNull

private fun JsonObject.bool(key: String): Boolean? = primitive(key)?.takeIf { !it.isString }?.booleanOrNull

private fun JsonObject.color(key: String): UInt? =
    primitive(key)?.takeIf { it.isString }?.content?.let(::parseHexColor)

/** A non-negative corner radius in dp. */
private fun JsonObject.radius(key: String): Float? =
    primitive(key)?.takeIf { !it.isString }?.floatOrNull?.takeIf { it >= 0f }

/** A text style block; weight must lie in 1..1000 and size be positive, else it reads as absent. */
private fun JsonObject.textStyle(key: String): PageTextStyleTokens? {
    val style = get(key) as? JsonObject ?: return null
    return PageTextStyleTokens(
        family = style.primitive("family")?.takeIf { it.isString }?.content,
        weight = style.int("weight")?.takeIf { it in 1..1000 },
        size = style.primitive("size")?.takeIf { !it.isString }?.floatOrNull?.takeIf { it > 0f },
    )
}
