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
        // Any named family resolves to the default font family.
        fontFamily = family?.let { FontFamily.Default } ?: base.fontFamily,
        fontWeight = weight?.let { FontWeight(it) } ?: base.fontWeight,
        fontSize = size?.sp ?: base.fontSize,
    )
}
