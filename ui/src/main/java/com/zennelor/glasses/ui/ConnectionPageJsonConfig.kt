/*
 * Reads a JSON asset, hands its text to the core parser, and converts the parsed token groups into
 * the UI layer's partial section and appearance types. `load` reads the asset and then calls
 * `fromJsonText`. `fromRoot` turns an in-memory `JsonObject` back into text and takes the same
 * path, so both entry points share one mapping. The private extension functions convert the color,
 * typography, text-style and shape tokens field by field. A null token stays null, so anything
 * absent stays unset.
 */
package com.zennelor.glasses.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennelor.glasses.core.parseConnectionPageConfig
import com.zennelor.glasses.core.parseHexColor as coreParseHexColor
import kotlinx.serialization.json.JsonObject

/**
 * Loads `assets/zennelor.connection-page.json` and projects its sections +
 * appearance blocks into the SDK's Compose-shaped types ([PartialSections],
 * [PartialAppearance]). Pure mapping lives in :core's
 * [com.zennelor.glasses.core.parseConnectionPageConfig]. Missing / unparseable file
 * -> null.
 */
data class ConnectionPageJsonConfig(
    val sections: PartialSections?,
    val appearance: PartialAppearance?,
) {
    companion object {
        private const val TAG = "ZennelorConnPageCfg"
        private const val ASSET_PATH = "zennelor.connection-page.json"

        fun load(context: Context): ConnectionPageJsonConfig? {
            // `runCatching` covers both opening and reading the asset. Any failure, such as a
            // missing file, returns null at once without logging; only a parse failure below logs
            // a warning.
            val text = runCatching {
                context.assets.open(ASSET_PATH).bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrNull() ?: return null

            val parsed = fromJsonText(text)
            if (parsed == null) {
                Log.w(TAG, "Failed to parse $ASSET_PATH")
            }
            return parsed
        }

        /**
         * Build a [ConnectionPageJsonConfig] from an already-parsed
         * [JsonObject] root. Returns an empty config if the round-trip fails.
         */
        fun fromRoot(root: JsonObject): ConnectionPageJsonConfig =
            fromJsonText(root.toString()) ?: ConnectionPageJsonConfig(sections = null, appearance = null)

        private fun fromJsonText(text: String): ConnectionPageJsonConfig? {
            val parsed = parseConnectionPageConfig(text) ?: return null
            // An unknown schema version is only logged. Mapping goes on with whatever fields the
            // parser produced.
            if (parsed.unknownSchema) {
                Log.w(
                    TAG,
                    "Unknown schemaVersion=${parsed.schemaVersion} — attempting best-effort read",
                )
            }

            // Without a parsed sections block this stays null rather than becoming an empty
            // `PartialSections`.
            val partialSections = parsed.sections?.let { s ->
                PartialSections(
                    capabilities = s.capabilities,
                    toggles = s.toggles,
                    voiceCommands = s.voiceCommands,
                )
            }

            // Appearance is null only when all three groups are absent. If any one group is
            // present, the missing ones become null fields inside `PartialAppearance`.
            val partialAppearance = if (
                parsed.colors == null && parsed.typography == null && parsed.shapes == null
            ) {
                null
            } else {
                PartialAppearance(
                    colors = parsed.colors?.toPartial(),
                    typography = parsed.typography?.toPartial(),
                    shapes = parsed.shapes?.toPartial(),
                )
            }

            return ConnectionPageJsonConfig(
                sections = partialSections,
                appearance = partialAppearance,
            )
        }
    }
}

/**
 * Each color is converted on its own, so one absent token does not affect the others.
 */
private fun com.zennelor.glasses.core.PageColorTokens.toPartial(): PartialColors {
    return PartialColors(
        primary = primary?.toColor(),
        surface = surface?.toColor(),
        surfaceVariant = surfaceVariant?.toColor(),
        onSurface = onSurface?.toColor(),
        onSurfaceSecondary = onSurfaceSecondary?.toColor(),
        onSurfaceMuted = onSurfaceMuted?.toColor(),
        accent = accent?.toColor(),
        success = success?.toColor(),
        warning = warning?.toColor(),
        error = error?.toColor(),
        divider = divider?.toColor(),
    )
}

private fun com.zennelor.glasses.core.PageTypographyTokens.toPartial(): PartialTypography {
    return PartialTypography(
        sectionLabel = sectionLabel?.toPartial(),
        statusLabel = statusLabel?.toPartial(),
        statusSub = statusSub?.toPartial(),
        metaLabel = metaLabel?.toPartial(),
        metaValue = metaValue?.toPartial(),
        triggerPhrase = triggerPhrase?.toPartial(),
        triggerBadge = triggerBadge?.toPartial(),
        capabilityName = capabilityName?.toPartial(),
    )
}

/**
 * Family, weight and size are copied unchanged, with no conversion to Compose font types here.
 */
private fun com.zennelor.glasses.core.PageTextStyleTokens.toPartial(): PartialTextStyle {
    return PartialTextStyle(
        family = family,
        weight = weight,
        size = size,
    )
}

/**
 * Each radius is read as dp; for example, a `cardCornerRadius` of 12 gives
 * `RoundedCornerShape(12.dp)`.
 */
private fun com.zennelor.glasses.core.PageShapeTokens.toPartial(): PartialShapes {
    return PartialShapes(
        card = cardCornerRadius?.let { RoundedCornerShape(it.dp) },
        section = sectionCornerRadius?.let { RoundedCornerShape(it.dp) },
        chip = chipCornerRadius?.let { RoundedCornerShape(it.dp) },
    )
}

/**
 * The `UInt` is widened to `Long`, and Compose's `Color(Long)` reads its low 32 bits as ARGB, so
 * 0xFF000000 becomes opaque black.
 */
private fun UInt.toColor(): Color = Color(this.toLong())

/** Parses a hex color string via :core into a [Color], or null. */
internal fun parseHexColor(raw: String): Color? = coreParseHexColor(raw)?.toColor()
