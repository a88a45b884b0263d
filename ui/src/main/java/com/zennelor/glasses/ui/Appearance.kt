/*
 * Holds an immutable set of UI styling values (colors, text styles and corner shapes) that
 * components read when they draw. Each group is a nested data class whose companion holds a
 * Default instance. The Appearance constructor falls back to those defaults, so Appearance.Default
 * is simply Appearance() with all three groups. Because every level is a data class, one token can
 * be changed with nested copy() calls, such as Default.copy(colors = Colors.Default.copy(error =
 * x)), and the rest stay the same.
 */
package com.zennelor.glasses.ui

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Design tokens for the AI Glasses UI surfaces: colors, typography and
 * shapes, each with a built-in default.
 */
data class Appearance(
    val colors: Colors = Colors.Default,
    val typography: Typography = Typography.Default,
    val shapes: Shapes = Shapes.Default,
) {
    /**
     * No field has a default value, so a custom palette must supply all eleven colors or be built
     * from Default with copy().
     */
    data class Colors(
        val primary: Color,
        val surface: Color,
        val surfaceVariant: Color,
        val onSurface: Color,
        val onSurfaceSecondary: Color,
        val onSurfaceMuted: Color,
        val accent: Color,
        val success: Color,
        val warning: Color,
        val error: Color,
        val divider: Color,
    ) {
        companion object {
            /**
             * Color(r, g, b) takes float channels from 0 to 1, and alpha defaults to 1, so every
             * default color here is fully opaque.
             */
            val Default = Colors(
                primary = Color(0.23f, 0.51f, 0.96f),
                surface = Color(0.039f, 0.039f, 0.059f),
                surfaceVariant = Color(0.082f, 0.082f, 0.094f),
                onSurface = Color.White,
                onSurfaceSecondary = Color(0.64f, 0.65f, 0.68f),
                onSurfaceMuted = Color(0.42f, 0.45f, 0.50f),
                accent = Color(0.27f, 0.55f, 0.97f),
                success = Color(0.20f, 0.78f, 0.35f),
                warning = Color(0.98f, 0.69f, 0.21f),
                error = Color(0.94f, 0.27f, 0.27f),
                divider = Color(0.16f, 0.16f, 0.19f),
            )
        }
    }

    /**
     * All nine styles are required, as with Colors, so partial overrides go through copy().
     */
    data class Typography(
        val sectionLabel: TextStyle,
        val statusLabel: TextStyle,
        val statusSub: TextStyle,
        val metaLabel: TextStyle,
        val metaValue: TextStyle,
        val triggerPhrase: TextStyle,
        val triggerBadge: TextStyle,
        val capabilityName: TextStyle,
        val pairingCode: TextStyle,
    ) {
        companion object {
            /**
             * Each style sets only size, weight, letter spacing and, for pairingCode, a monospace
             * family, so properties left unset, such as color, stay unspecified in these styles.
             */
            val Default = Typography(
                sectionLabel = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp),
                statusLabel = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp),
                statusSub = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal),
                metaLabel = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.2.sp),
                metaValue = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal),
                triggerPhrase = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
                triggerBadge = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium),
                capabilityName = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.2.sp),
                pairingCode = TextStyle(fontSize = 38.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 6.sp),
            )
        }
    }

    data class Shapes(
        val card: CornerBasedShape,
        val section: CornerBasedShape,
        val chip: CornerBasedShape,
    ) {
        companion object {
            /**
             * RoundedCornerShape with a single dp value gives all four corners that same radius.
             */
            val Default = Shapes(
                card = RoundedCornerShape(18.dp),
                section = RoundedCornerShape(22.dp),
                chip = RoundedCornerShape(13.dp),
            )
        }
    }

    companion object {
        val Default: Appearance = Appearance()
    }
}
