/*
 * Holds an optional override for each of the eleven colors in Appearance.Colors, and turns them
 * into a full palette by taking each missing color from a base palette.
 */
package com.zennelor.glasses.ui

import androidx.compose.ui.graphics.Color

/**
 * Variant of Appearance.Colors — all fields nullable.
 * [merge] fills every missing color from the given base.
 */
data class PartialColors(
    val primary: Color?,
    val surface: Color?,
    val surfaceVariant: Color?,
    val onSurface: Color?,
    val onSurfaceSecondary: Color?,
    val onSurfaceMuted: Color?,
    val accent: Color?,
    val success: Color?,
    val warning: Color?,
    val error: Color?,
    val divider: Color?,
) {
    /**
     * Builds a new Colors and leaves base unchanged. A null field takes base's value, so an
     * all-null instance gives every color from base. Setting only accent changes that one color,
     * and the other ten come from base.
     */
    fun merge(base: Appearance.Colors): Appearance.Colors = Appearance.Colors(
        primary = primary ?: base.primary,
        surface = surface ?: base.surface,
        surfaceVariant = surfaceVariant ?: base.surfaceVariant,
        onSurface = onSurface ?: base.onSurface,
        onSurfaceSecondary = onSurfaceSecondary ?: base.onSurfaceSecondary,
        onSurfaceMuted = onSurfaceMuted ?: base.onSurfaceMuted,
        accent = accent ?: base.accent,
        success = success ?: base.success,
        warning = warning ?: base.warning,
        error = error ?: base.error,
        divider = divider ?: base.divider,
    )
}
