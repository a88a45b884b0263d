/*
 * Tests how ConnectionPageJsonConfig reads a JSON root into optional sections and appearance
 * blocks, and how those blocks merge over defaults. The first test mixes valid, malformed and
 * unknown entries and checks each field before and after merging. The second checks empty and
 * wrong-typed roots, and a newer schemaVersion that is still read but logged. The third loads the
 * test application's asset, merges it over Appearance.Default, and checks two pixels of a render
 * drawn with it.
 */
package com.zennelor.glasses.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.robolectric.RuntimeEnvironment
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConnectionPageJsonConfigTest {

    @Test
    fun fromRootMapsSectionsAndAppearanceAndDropsBadColoursAndUnknownKeys() {
        val root = buildJsonObject {
            put("schemaVersion", 1)
            // An unknown top-level key must not make the parse fail.
            put("somethingNew", "ignored")
            putJsonObject("sections") {
                put("toggles", false)
                put("voiceCommands", true)
                // "battery" is expected to leave no trace in the parsed sections below.
                put("battery", false)
            }
            putJsonObject("appearance") {
                putJsonObject("colors") {
                    // Six hex digits get an opaque alpha (#112233 gives 0xFF112233), and eight
                    // digits are read alpha first (#80FFAA00 gives 0x80FFAA00). A colour name and
                    // a too-short value both parse to null.
                    put("primary", "#112233")
                    put("warning", "#80FFAA00")
                    put("accent", "teal")
                    put("error", "#12")
                }
                putJsonObject("typography") {
                    putJsonObject("statusSub") {
                        put("family", "Inter")
                        put("weight", 300)
                        put("size", 15)
                    }
                }
                // A radius number becomes a rounded shape in dp: 30 gives
                // RoundedCornerShape(30.dp) for the section shape. The card shape, not given,
                // stays null.
                putJsonObject("shapes") { put("sectionCornerRadius", 30) }
            }
        }
        val config = ConnectionPageJsonConfig.fromRoot(root)
        // An absent section key is null here, not false, so the merge below can tell "not set"
        // from "hidden".
        assertEquals(PartialSections(capabilities = null, toggles = false, voiceCommands = true), config.sections)
        val appearance = config.appearance!!
        val colors = appearance.colors!!
        assertEquals(Color(0xFF112233), colors.primary)
        assertEquals(Color(0x80FFAA00), colors.warning)
        assertNull("a colour name is not hex", colors.accent)
        assertNull("too few digits", colors.error)
        assertEquals(PartialTextStyle("Inter", 300, 15f), appearance.typography!!.statusSub)
        assertNull(appearance.typography!!.statusLabel)
        assertEquals(RoundedCornerShape(30.dp), appearance.shapes!!.section)
        assertNull(appearance.shapes!!.card)

        // Over the default: set tokens win, bad and absent ones keep the default.
        val merged = appearance.merge(Appearance.Default)
        assertEquals(Color(0xFF112233), merged.colors.primary)
        assertEquals(Appearance.Default.colors.accent, merged.colors.accent)
        // After merging, the family name "Inter" still leaves FontFamily.Default, while the weight
        // 300 and size 15 take effect.
        assertEquals(FontFamily.Default, merged.typography.statusSub.fontFamily)
        assertEquals(FontWeight(300), merged.typography.statusSub.fontWeight)
        assertEquals(15.sp, merged.typography.statusSub.fontSize)
        // SectionVisibility() supplies capabilities = true, which the partial leaves unset. The
        // partial's toggles = false and voiceCommands = true replace the defaults.
        assertEquals(SectionVisibility(capabilities = true, toggles = false, voiceCommands = true),
            config.sections!!.merge(SectionVisibility()))
    }

    @Test
    fun emptyOrForeignRootsGiveNoBlocksAndANewerSchemaIsStillRead() {
        // An empty root gives no blocks at all, rather than blocks with every field null.
        assertEquals(ConnectionPageJsonConfig(null, null), ConnectionPageJsonConfig.fromRoot(buildJsonObject { }))
        // A block of the wrong JSON type (a string for sections, a number for appearance) is
        // treated as absent, not as an error.
        val wrongTypes = ConnectionPageJsonConfig.fromRoot(buildJsonObject {
            put("sections", "all")
            put("appearance", JsonPrimitive(3))
        })
        assertEquals(ConnectionPageJsonConfig(null, null), wrongTypes)

        // Cleared so that the warning looked for below can only come from this parse.
        ShadowLog.clear()
        val newer = ConnectionPageJsonConfig.fromRoot(buildJsonObject {
            // A schemaVersion above the 1 used in the first test is still parsed, with a WARN
            // under the tag ZennelorConnPageCfg naming the version.
            put("schemaVersion", 7)
            putJsonObject("sections") { put("capabilities", false) }
        })
        assertEquals(false, newer.sections!!.capabilities)
        assertNull(newer.appearance)
        assertTrue(ShadowLog.getLogsForTag("ZennelorConnPageCfg").any {
            it.type == Log.WARN && it.msg.contains("schemaVersion=7")
        })
    }

    @Test
    fun loadReadsTheAppAssetAndItsAppearanceRenders() {
        val config = ConnectionPageJsonConfig.load(RuntimeEnvironment.getApplication())
        assertNotNull("assets/zennelor.connection-page.json of the test app", config)
        // The asset sets capabilities true and toggles false and leaves voiceCommands out, so
        // voiceCommands is null.
        assertEquals(PartialSections(capabilities = true, toggles = false, voiceCommands = null), config!!.sections)
        val appearance = config.appearance!!.merge(Appearance.Default)
        val orange = Color(0xFFFF6F00)
        assertEquals(orange, appearance.colors.primary)
        assertEquals(Color(0xFF101820), appearance.colors.surface)
        assertEquals(Appearance.Default.colors.accent, appearance.colors.accent)
        assertEquals(RoundedCornerShape(6.dp), appearance.shapes.chip)

        // 480 x 120 px at density 2 is 240 x 60 dp. The 8 dp padding is 16 px, so the 60 x 20 dp
        // chip box covers x 16 to 135 and y 16 to 55 px.
        val image = renderPng("connection-page-asset", 480, 120) {
            ZennelorTheme(appearance) {
                val a = LocalZennelorAppearance.current
                // Background comes before padding, so the padded border is painted with surface
                // too.
                Column(Modifier.fillMaxSize().background(a.colors.surface).padding(8.dp)) {
                    Box(Modifier.size(width = 60.dp, height = 20.dp).clip(a.shapes.chip).background(a.colors.primary))
                    Text("Glasses connected", style = a.typography.statusLabel, color = a.colors.onSurface)
                }
            }
        }
        // x 470 lies past 464, in the right padding, so only the surface colour can be there.
        assertEquals(Color(0xFF101820).toArgb(), image.argb(470, 110))
        // (60, 36) is inside the chip box and away from its 6 dp corners, so it reads the asset's
        // primary orange.
        assertEquals(orange.toArgb(), image.argb(60, 36))
    }
}
