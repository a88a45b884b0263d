/*
 * Tests that a PartialAppearance overrides only the tokens it sets when merged over a base
 * Appearance. It also checks that ZennelorTheme provides the merged appearance through
 * LocalZennelorAppearance, while composition outside it sees Appearance.Default. One shared
 * partial sets just the primary colour, the status label's weight and size, and the card shape.
 * The first test compares the merge with copies of the base. The second renders colour swatches
 * inside the theme and samples their pixels.
 */
package com.zennelor.glasses.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ZennelorThemeTest {

    private val brand = Color(0xFFE91E63)

    /** Only primary, the status label and the card shape are set; everything else is the default's. */
    private val partial = PartialAppearance(
        colors = PartialColors(
            primary = brand, surface = null, surfaceVariant = null, onSurface = null,
            onSurfaceSecondary = null, onSurfaceMuted = null, accent = null, success = null,
            warning = null, error = null, divider = null,
        ),
        typography = PartialTypography(
            sectionLabel = null, statusLabel = PartialTextStyle(family = null, weight = 800, size = 24f),
            statusSub = null, metaLabel = null, metaValue = null, triggerPhrase = null,
            triggerBadge = null, capabilityName = null,
        ),
        shapes = PartialShapes(card = RoundedCornerShape(0.dp), section = null, chip = null),
    )

    @Test
    fun partialAppearanceOverridesOnlyWhatItSets() {
        val base = Appearance.Default
        val merged = partial.merge(base)
        assertEquals(brand, merged.colors.primary)
        // Comparing with a copy of the base that differs only in primary proves that every other
        // colour is the base's.
        assertEquals(base.colors.copy(primary = brand), merged.colors)
        val status = merged.typography.statusLabel
        assertEquals(24.sp, status.fontSize)
        assertEquals(FontWeight(800), status.fontWeight)
        // A property the partial cannot express keeps the base value inside the merged style.
        assertEquals(base.typography.statusLabel.letterSpacing, status.letterSpacing)
        assertEquals(base.typography.copy(statusLabel = status), merged.typography)
        assertEquals(RoundedCornerShape(0.dp), merged.shapes.card)
        assertEquals(base.shapes.section, merged.shapes.section)
        // A partial with all three blocks null merges to an appearance equal to the base.
        assertEquals(base, PartialAppearance(null, null, null).merge(base))
    }

    @Test
    fun themeProvidesTheMergedAppearanceAndDefaultsOutsideIt() {
        val merged = partial.merge(Appearance.Default)
        var seen: Appearance? = null
        var outside: Appearance? = null
        val image = renderPng("zennelor-theme", 360, 200) {
            // Read before the theme is entered, so this is the local's default.
            outside = LocalZennelorAppearance.current
            ZennelorTheme(appearance = merged) {
                seen = LocalZennelorAppearance.current
                Swatches()
            }
        }
        // assertSame shows the theme provides the very instance passed in, not a copy.
        assertSame(merged, seen)
        assertSame(Appearance.Default, outside)
        // Background is surface (default); the three swatches are primary (the override),
        // accent and success (defaults), 40 dp = 80 px wide each at density 2 from x = 16 px.
        assertEquals(Appearance.Default.colors.surface.toArgb(), image.argb(350, 150))
        // Swatch spans at density 2: primary x 16 to 95, accent 96 to 175, success 176 to 255,
        // each y 16 to 95. The samples at x = 50, 130 and 210, y = 40, fall one in each. The 0 dp
        // card shape clips nothing.
        assertEquals(brand.toArgb(), image.argb(50, 40))
        assertEquals(Appearance.Default.colors.accent.toArgb(), image.argb(130, 40))
        assertEquals(Appearance.Default.colors.success.toArgb(), image.argb(210, 40))
    }

    @Composable
    private fun Swatches() {
        val a = LocalZennelorAppearance.current
        // Background before padding paints the 8 dp (16 px) border too. That is why (350, 150),
        // beyond x = 344, still reads surface.
        Column(Modifier.fillMaxSize().background(a.colors.surface).padding(8.dp)) {
            Row {
                for (c in listOf(a.colors.primary, a.colors.accent, a.colors.success)) {
                    Box(Modifier.size(40.dp).clip(a.shapes.card).background(c))
                }
            }
            // A 4 dp gap between the swatch row and the status text.
            Box(Modifier.height(4.dp))
            Text("Connected", style = a.typography.statusLabel, color = a.colors.onSurface)
        }
    }
}
