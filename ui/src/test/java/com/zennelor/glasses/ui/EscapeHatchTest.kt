/*
 * Tests buildUiState and rememberZennelorState. buildUiState folds five inputs into one
 * ZennelorUiState: the connection state, the stored toggle values, voice hints, the app's
 * capability footprint and the device's hardware. rememberZennelorState keeps that state current
 * inside composition. The first two tests call buildUiState directly, before registration and once
 * active, and check authorisation, device fields, capability tiles and toggle entries. The third
 * connects simulated glasses, composes a scene that records every state it shows, changes a toggle
 * and renders again to see the new value.
 */
package com.zennelor.glasses.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zennelor.glasses.core.ActiveState
import com.zennelor.glasses.core.AuthStatus
import com.zennelor.glasses.core.CameraStatus
import com.zennelor.glasses.core.CapabilityAvailability
import com.zennelor.glasses.core.CapabilityKind
import com.zennelor.glasses.core.DeviceInfo
import com.zennelor.glasses.core.DeviceType
import com.zennelor.glasses.core.GlassesCapabilities
import com.zennelor.glasses.core.GlassesState
import com.zennelor.glasses.core.LibraryVersion
import com.zennelor.glasses.core.ToggleEntryKind
import com.zennelor.glasses.core.TransportChoice
import com.zennelor.glasses.core.VoiceHint
import com.zennelor.glasses.core.ZennelorConfig
import com.zennelor.glasses.core.ZennelorGlasses
import com.zennelor.glasses.core.ZennelorUiState
import com.zennelor.glasses.core.mainLooperRun
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EscapeHatchTest {

    @Test
    fun buildUiStateBeforeConnectAsksForAuthAndHoldsHardwareTiles() {
        // NotRegistered has no device, so authorisation is required and firmware and model are
        // null.
        val state = buildUiState(
            connection = GlassesState.NotRegistered,
            toggles = emptyMap(),
            voiceHints = emptyList(),
            footprint = setOf(CapabilityKind.Camera, CapabilityKind.Location),
            deviceCaps = GlassesCapabilities(camera = true, microphone = true, speaker = true, display = false),
        )
        assertEquals(AuthStatus.Required, state.authStatus)
        assertNull(state.firmwareVersion)
        assertNull(state.deviceModelName)
        // The tiles follow the footprint's order, which setOf keeps as inserted. Camera is Pending
        // although the hardware reports a camera, because the glasses are not connected yet.
        // Location is Active.
        assertEquals(
            listOf(CapabilityKind.Camera to CapabilityAvailability.Pending, CapabilityKind.Location to CapabilityAvailability.Active),
            state.capabilities.map { it.kind to it.availability },
        )
        // Camera brings its own toggle and privacy mode; battery saver is always there. All at their defaults.
        assertEquals(
            listOf("camera_streaming_enabled" to true, "privacy_mode" to false, "battery_save_mode" to false),
            state.toggles.map { it.id to it.value },
        )
        // The version shown is LibraryVersion.VERSION, whatever the connection state.
        assertEquals(LibraryVersion.VERSION, state.libraryVersion)
    }

    @Test
    fun buildUiStateOnceActiveReadsTheDeviceTheHardwareAndTheToggleValues() {
        // The assertions below read the firmware "v42.1" and the model "Ray-Ban Meta" from this
        // device.
        val device = DeviceInfo("dev-1", "Ray-Ban Meta", "v42.1", DeviceType.META_RAYBAN, "meta", null)
        val hint = VoiceHint("h1", "take a photo", "Photo", emptyList(), isActive = true, hasHandler = true)
        val state = buildUiState(
            connection = GlassesState.Active(ActiveState.Connected(device, CameraStatus.READY)),
            toggles = mapOf(
                "privacy_mode" to JsonPrimitive(true),
                "listening_mode" to JsonPrimitive("off"),
                "not_on_the_page" to JsonPrimitive(true),
            ),
            voiceHints = listOf(hint),
            footprint = setOf(CapabilityKind.Microphone, CapabilityKind.Display, CapabilityKind.Other("Heart rate")),
            deviceCaps = GlassesCapabilities(camera = true, microphone = true, speaker = true, display = false),
        )
        assertEquals(AuthStatus.Authorized, state.authStatus)
        assertEquals("v42.1", state.firmwareVersion)
        assertEquals("Ray-Ban Meta", state.deviceModelName)
        // Camera hardware exists but the footprint does not name it, so it gets no tile. Display
        // is in the footprint but the hardware has none, so it is Unavailable. A capability of
        // kind Other is Active without any hardware check.
        assertEquals(
            listOf(
                CapabilityKind.Microphone to CapabilityAvailability.Active,
                CapabilityKind.Display to CapabilityAvailability.Unavailable,
                CapabilityKind.Other("Heart rate") to CapabilityAvailability.Active,
            ),
            state.capabilities.map { it.kind to it.availability },
        )
        // `associate` makes a map, so the comparison below ignores order; the order is checked
        // separately on the first entry.
        val toggles = state.toggles.associate { it.id to it.value }
        // The microphone brings three entries. "off" reads as false for listening mode, and the
        // two audio entries keep their defaults (true and false). Privacy mode takes the stored
        // true, and battery saver is always present. "not_on_the_page" is stored but has no entry,
        // so values without a matching toggle are dropped.
        assertEquals(
            mapOf(
                "listening_mode" to false, "audio_capture_enabled" to true, "transcription_enabled" to false,
                "privacy_mode" to true, "battery_save_mode" to false,
            ),
            toggles,
        )
        // The listening-mode entry comes first and is of the enum kind, though its value in the
        // entry is a boolean.
        assertEquals(ToggleEntryKind.ListeningModeEnum, state.toggles.first().kind)
        assertEquals(listOf(hint), state.voiceHints)
    }

    @OptIn(ZennelorEscapeHatch::class)
    @Test
    fun rememberZennelorStateFollowsConnectionAndToggles() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val glasses = ZennelorGlasses.create(
            ZennelorConfig(appId = "com.example.app", applicationContext = app, transport = TransportChoice.Simulated.Local),
        )
        try {
            // Connected before composing, so the very first composition already sees an Active
            // connection.
            mainLooperRun { glasses.connection.connect() }
            var seen: ZennelorUiState? = null
            // Built directly instead of through renderPng, so the same scene can be rendered twice
            // around the toggle change.
            val scene = androidx.compose.ui.ImageComposeScene(640, 360, androidx.compose.ui.unit.Density(2f)) {
                val state = rememberZennelorState(glasses).value
                // Each composition overwrites this, so after a render it holds the state the UI
                // last showed.
                seen = state
                Column(Modifier.fillMaxSize().background(Appearance.Default.colors.surface).padding(8.dp)) {
                    val c = Appearance.Default.colors
                    Text("${state.deviceModelName} · fw ${state.firmwareVersion}", color = c.onSurface)
                    Text("auth ${state.authStatus} · sdk ${state.libraryVersion}", color = c.onSurfaceSecondary)
                    state.toggles.forEach { Text("${it.label}: ${if (it.value) "on" else "off"}", color = c.onSurface) }
                }
            }
            try {
                scene.render()
                val first = seen!!
                assertTrue(first.connection.toString(), first.connection is GlassesState.Active)
                assertEquals(AuthStatus.Authorized, first.authStatus)
                assertEquals(false, first.toggles.single { it.id == "battery_save_mode" }.value)

                // The toggle is changed outside composition. The second render, at 16,000,000 ns
                // (16 ms) of frame time, must recompose with the new value for the next assertion
                // to pass.
                glasses.toggles.put("battery_save_mode", JsonPrimitive(true))
                writePng("remember-zennelor-state", scene.render(16_000_000))
                assertEquals(true, seen!!.toggles.single { it.id == "battery_save_mode" }.value)
            } finally {
                // Closing the scene happens before the outer finally shuts the glasses down, and
                // both run even when an assertion fails.
                scene.close()
            }
        } finally {
            mainLooperRun { glasses.shutdown() }
        }
    }
}
