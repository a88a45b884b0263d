/*
 * Tests for the rules behind the connection page: hex colour parsing, lenient parsing of the
 * page's JSON config, capability tiles before and after the glasses connect, which toggles the
 * page lists with their defaults, how toggle values are shown, and which state requires sign-in.
 * Every call is a pure function on plain inputs.
 */
package com.zennelor.glasses.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionPageRulesTest {

    @Test
    fun hexColoursReadAsArgbAndBadOnesAsNull() {
        // Six hex digits get alpha FF. Surrounding spaces, a missing '#' and lowercase are
        // accepted, and eight digits are read as alpha first.
        assertEquals(0xFF3B82F6u, parseHexColor("#3B82F6"))
        assertEquals(0xFF3B82F6u, parseHexColor(" 3b82f6 "))
        assertEquals(0x803B82F6u, parseHexColor("#803B82F6"))
        // Wrong lengths, non-hex digits, colour names and a sign character all give null rather
        // than an error.
        for (bad in listOf("", "#", "#FFF", "#12345", "#1234567", "#GG0000", "red", "#+1234567")) {
            assertNull(bad, parseHexColor(bad))
        }
    }

    @Test
    fun configParsesBlocksAndDropsBadValuesAndUnknownKeys() {
        // The config mixes an unknown top-level key, wrongly typed values, out-of-range numbers
        // and unknown keys, to show each bad value is dropped alone.
        val tokens = parseConnectionPageConfig(
            """
            {
              "schemaVersion": 1,
              "extra": {"anything": [1, 2]},
              "sections": {"capabilities": false, "toggles": "no", "later": true},
              "appearance": {
                "colors": {"primary": "#FF0000", "accent": "blue", "surface": 12, "shiny": "#00FF00"},
                "typography": {
                  "statusLabel": {"family": "Inter", "weight": 700, "size": 20},
                  "metaLabel": {"weight": 1200, "size": -3},
                  "unknownRole": {"size": 9}
                },
                "shapes": {"cardCornerRadius": 4, "chipCornerRadius": "8"}
              }
            }
            """.trimIndent(),
        )!!
        assertEquals(1, tokens.schemaVersion)
        assertFalse(tokens.unknownSchema)
        // "later" is ignored, "no" is not a boolean so toggles is null, and voiceCommands is
        // absent.
        assertEquals(PageSectionTokens(capabilities = false, toggles = null, voiceCommands = null), tokens.sections)
        val colors = tokens.colors!!
        assertEquals(0xFFFF0000u, colors.primary)
        assertNull("a name is not a hex colour", colors.accent)
        assertNull("a number is not a colour", colors.surface)
        // The unknown "shiny" key is dropped, and a missing colour is null.
        assertNull(colors.divider)
        val typography = tokens.typography!!
        assertEquals(PageTextStyleTokens("Inter", 700, 20f), typography.statusLabel)
        // Weight 1200 and size -3 are each rejected, but the style object survives with all fields
        // null. The unknown role is not mapped to any field.
        assertEquals(PageTextStyleTokens(null, null, null), typography.metaLabel)
        assertNull(typography.sectionLabel)
        // The string "8" is not accepted as a radius, while the number 4 is read as 4f.
        assertEquals(PageShapeTokens(4f, null, null), tokens.shapes)

        val bare = parseConnectionPageConfig("{}")!!
        // A missing schemaVersion takes CONNECTION_PAGE_SCHEMA_VERSION, and absent blocks stay
        // null rather than empty.
        assertEquals(CONNECTION_PAGE_SCHEMA_VERSION, bare.schemaVersion)
        assertNull(bare.sections)
        assertNull(bare.colors)
        assertNull(bare.typography)
        assertNull(bare.shapes)

        val newer = parseConnectionPageConfig("""{"schemaVersion": 2, "sections": {"toggles": true}}""")!!
        // Version 2 is flagged as an unknown schema, yet its known blocks are still read.
        assertTrue(newer.unknownSchema)
        assertEquals(true, newer.sections!!.toggles)

        // Input that is not JSON, not an object, or empty makes the whole parse return null.
        assertNull(parseConnectionPageConfig("not json"))
        assertNull(parseConnectionPageConfig("[1, 2]"))
        assertNull(parseConnectionPageConfig(""))
    }

    @Test
    fun capabilityTilesWaitForTheGlassesThenFollowTheirHardware() {
        val footprint = listOf(
            DeclaredCapability.Camera,
            DeclaredCapability.Display,
            DeclaredCapability.Location,
            DeclaredCapability.Custom("Heart rate"),
            DeclaredCapability.Camera,
        )
        val caps = DeviceCapabilitySet(camera = true, microphone = true, speaker = true, display = false)

        val before = resolveCapabilityTiles(footprint = footprint, deviceCaps = caps, isConnected = false)
        // The duplicate Camera collapses into one tile, and first-appearance order is kept. A
        // custom capability gets the id "custom:" plus its name, and the name becomes its label.
        assertEquals(listOf("camera", "display", "location", "custom:Heart rate"), before.map { it.id })
        assertEquals(
            listOf(CapabilityTileState.PENDING, CapabilityTileState.PENDING, CapabilityTileState.ACTIVE, CapabilityTileState.ACTIVE),
            before.map { it.state },
        )
        assertEquals("Heart rate", before[3].label)

        val after = resolveCapabilityTiles(footprint = footprint, deviceCaps = caps, isConnected = true)
        // Once connected, display is UNAVAILABLE because the device set has display = false.
        assertEquals(
            listOf(CapabilityTileState.ACTIVE, CapabilityTileState.UNAVAILABLE, CapabilityTileState.ACTIVE, CapabilityTileState.ACTIVE),
            after.map { it.state },
        )
        assertTrue(resolveCapabilityTiles(emptyList(), caps, true).isEmpty())
    }

    @Test
    fun pageTogglesFollowTheCapabilitiesUsed() {
        // battery_save_mode is listed even with no capabilities, and it is always last.
        assertEquals(listOf("battery_save_mode"), connectionPageToggles(emptyList()).map { it.key })
        assertEquals(
            listOf("camera_streaming_enabled", "privacy_mode", "battery_save_mode"),
            connectionPageToggles(listOf(DeclaredCapability.Camera)).map { it.key },
        )
        val all = connectionPageToggles(
            listOf(DeclaredCapability.Speaker, DeclaredCapability.Microphone, DeclaredCapability.Camera),
        )
        // The toggles come in a fixed order that does not follow the order in which the
        // capabilities were passed.
        assertEquals(
            listOf(
                "listening_mode", "audio_capture_enabled", "transcription_enabled", "camera_streaming_enabled",
                "voice_confirmations", "privacy_mode", "battery_save_mode",
            ),
            all.map { it.key },
        )
        // listening_mode is an enum toggle, yet its default is shown as the boolean true.
        assertEquals(ToggleValueKind.LISTENING_MODE_ENUM, all.first().kind)
        // Defaults match the toggle client's starting values.
        assertEquals(
            mapOf(
                "listening_mode" to true, "audio_capture_enabled" to true, "transcription_enabled" to false,
                "camera_streaming_enabled" to true, "voice_confirmations" to true, "privacy_mode" to false,
                "battery_save_mode" to false,
            ),
            all.associate { it.key to it.defaultValue },
        )
    }

    @Test
    fun toggleValuesShowOnOffOrTheirDefault() {
        val bool = ToggleValueKind.BOOL
        // Both true and the quoted "true" turn a bool on. An absent value shows the default, and
        // an unrecognised string such as "maybe" also falls back to the default.
        assertTrue(toggleDisplayValue(bool, "true", false))
        assertTrue(toggleDisplayValue(bool, "\"true\"", false))
        assertFalse(toggleDisplayValue(bool, "false", true))
        assertTrue(toggleDisplayValue(bool, null, true))
        assertFalse(toggleDisplayValue(bool, "null", false))
        assertTrue(toggleDisplayValue(bool, "\"maybe\"", true))
        assertFalse(toggleDisplayValue(bool, "1", false))

        val mode = ToggleValueKind.LISTENING_MODE_ENUM
        // Both wake_word and always_on show as on, while "off" and false show as off.
        assertTrue(toggleDisplayValue(mode, "\"wake_word\"", false))
        assertTrue(toggleDisplayValue(mode, "\"always_on\"", false))
        assertFalse(toggleDisplayValue(mode, "\"off\"", true))
        assertFalse(toggleDisplayValue(mode, "false", true))
        assertTrue(toggleDisplayValue(mode, null, true))
        assertFalse(toggleDisplayValue(mode, "\"\"", false))
    }

    @Test
    fun onlyAnUnregisteredUserMustSignIn() {
        // Among the states checked, only NotRegistered sends the user to sign in.
        assertTrue(glassesStateRequiresAuth(GlassesState.NotRegistered))
        assertFalse(glassesStateRequiresAuth(GlassesState.Registered))
        assertFalse(glassesStateRequiresAuth(GlassesState.Connecting("d1")))
        assertFalse(glassesStateRequiresAuth(GlassesState.Disconnected(DisconnectCause.UserRequested)))
    }
}
