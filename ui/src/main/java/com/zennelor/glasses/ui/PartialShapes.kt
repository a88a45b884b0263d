/*
 * Carries optional card, section and chip corner shapes and fills in any that are missing from a
 * base Appearance.Shapes.
 */
package com.zennelor.glasses.ui

/**
 * Variant of Appearance.Shapes — all fields nullable.
 */
data class PartialShapes(
    val card: androidx.compose.foundation.shape.CornerBasedShape?,
    val section: androidx.compose.foundation.shape.CornerBasedShape?,
    val chip: androidx.compose.foundation.shape.CornerBasedShape?,
) {
    /**
     * Each null shape falls back to the matching base shape, and a shape that is given replaces
     * the base one whole.
     */
    fun merge(base: Appearance.Shapes): Appearance.Shapes = Appearance.Shapes(
        card = card ?: base.card,
        section = section ?: base.section,
        chip = chip ?: base.chip,
    )
}
