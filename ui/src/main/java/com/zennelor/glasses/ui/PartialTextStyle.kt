package com.zennelor.glasses.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Variant of a single TextStyle — all fields nullable.
 */
data class PartialTextStyle(
    val family: String?,
    val weight: Int?,
    val size: Float?,
) {
    /**
     * Copying base keeps every other attribute; size 14f becomes 14.sp, and weight must lie within
     * 1..1000 or FontWeight throws.
     */
    fun merge(base: TextStyle): TextStyle = base.copy(
        // Generic family names map to their font family; any other name resolves to the default font family.
        fontFamily = when (family) {
            null -> base.fontFamily
            "serif" -> FontFamily.Serif
            "sans-serif" -> FontFamily.SansSerif
            "monospace" -> FontFamily.Monospace
            "cursive" -> FontFamily.Cursive
            else -> FontFamily.Default
        },
        fontWeight = weight?.let { FontWeight(it) } ?: base.fontWeight,
        fontSize = size?.sp ?: base.fontSize,
    )
}
