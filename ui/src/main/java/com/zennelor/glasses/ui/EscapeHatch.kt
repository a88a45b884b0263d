package com.zennelor.glasses.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.zennelor.glasses.core.AuthStatus
import com.zennelor.glasses.core.CapabilityAvailability
import com.zennelor.glasses.core.CapabilityEntry
import com.zennelor.glasses.core.CapabilityKind
import com.zennelor.glasses.core.CapabilityTile
import com.zennelor.glasses.core.CapabilityTileState
import com.zennelor.glasses.core.DeclaredCapability
import com.zennelor.glasses.core.DeviceCapabilitySet
import com.zennelor.glasses.core.ZennelorGlasses
import com.zennelor.glasses.core.ZennelorUiState
import com.zennelor.glasses.core.GlassesCapabilities
import com.zennelor.glasses.core.GlassesState
import com.zennelor.glasses.core.LibraryVersion
import com.zennelor.glasses.core.ToggleEntry
import com.zennelor.glasses.core.ToggleEntryKind
import com.zennelor.glasses.core.ToggleValueKind
import com.zennelor.glasses.core.VoiceHint
import com.zennelor.glasses.core.connectionPageToggles
import com.zennelor.glasses.core.getDevice
import com.zennelor.glasses.core.glassesStateRequiresAuth
import com.zennelor.glasses.core.resolveCapabilityTiles
import com.zennelor.glasses.core.toggleDisplayValue
import kotlinx.serialization.json.JsonElement

/**
 * Returns a Compose `State<ZennelorUiState>` that emits a fresh snapshot
 * whenever any input flow ([ZennelorGlasses.connection], [ZennelorGlasses.toggles],
 * [ZennelorGlasses.voice.hints]) emits, paired with the glasses handle's
 * breadcrumbed capability/voice data.
 *
 * **Warning:** Using this opts out of library-driven connection UI updates.
 * When Zennelor ships new connection-page elements (new status rows, new
 * indicators like battery), you must add them to your custom UI manually.
 *
 * Usage:
 *
 * ```
 * @OptIn(ZennelorEscapeHatch::class)
 * @Composable
 * fun CustomConnectionScreen(zennelor: ZennelorGlasses) {
 *     val state by rememberZennelorState(zennelor)
 *     // state.connection, state.toggles, state.capabilities, etc.
 * }
 * ```
 */
@ZennelorEscapeHatch
@Composable
public fun rememberZennelorState(glasses: ZennelorGlasses): State<ZennelorUiState> {
    // Each collectAsState subscribes for the life of this composition, and every emission
    // recomposes this function with the new value.
    val connection by glasses.connection.state.collectAsState()
    val toggles by glasses.toggles.state.collectAsState()
    val voiceHints by glasses.voice.hints.collectAsState()
    // The three collected values are the remember keys, so any emission builds a fresh
    // derivedStateOf. usedCapabilities and capabilities are read inside the block but are not
    // keys, so a change to them alone yields a new snapshot only if that read is itself tracked
    // snapshot state.
    return remember(connection, toggles, voiceHints) {
        derivedStateOf {
            buildUiState(
                connection = connection,
                toggles = toggles,
                voiceHints = voiceHints,
                footprint = glasses.usedCapabilities,
                deviceCaps = glasses.capabilities,
            )
        }
    }
}

/**
 * Pure snapshot builder behind [rememberZennelorState] — kept public so
 * callers who want to drive their own observability pipeline (analytics,
 * logging, snapshot tests) can call the same derivation logic.
 */
public fun buildUiState(
    connection: GlassesState,
    toggles: Map<String, JsonElement>,
    voiceHints: List<VoiceHint>,
    footprint: Set<CapabilityKind>,
    deviceCaps: GlassesCapabilities,
): ZennelorUiState {
    // Device-level info (firmware + model name) is only available
    // post-connect. Only the Active variant carries the post-connect
    // payload.
    val device = (connection as? GlassesState.Active)?.state?.let { getDevice(it) }
    // Auth is derived from the connection state alone. Every state that glassesStateRequiresAuth
    // rejects reports Authorized, including states that are not connected.
    val authStatus =
        if (glassesStateRequiresAuth(connection)) AuthStatus.Required else AuthStatus.Authorized
    // isConnected is true only for the Active variant, so the same footprint resolves to different
    // tiles before and after connect.
    val tiles = resolveCapabilityTiles(
        footprint = footprint.map { it.toCore() },
        deviceCaps = deviceCaps.toCore(),
        isConnected = connection is GlassesState.Active,
    ).map { it.toEntry() }
    // Only keys declared by connectionPageToggles are rendered; extra map entries are dropped. A
    // missing key passes null, leaving toggleDisplayValue to fall back to the definition's
    // default. Present values are passed as JSON text, so a string value keeps its quotes, for
    // example "\"on\"".
    val toggleEntries = renderToggles(toggles, footprint)
    return ZennelorUiState(
        connection = connection,
        authStatus = authStatus,
        firmwareVersion = device?.firmwareVersion,
        deviceModelName = device?.modelName,
        capabilities = tiles,
        toggles = toggleEntries,
        voiceHints = voiceHints,
        libraryVersion = LibraryVersion.VERSION,
    )
}

// ----------------------------------------------------------------------
// Type conversions between public surface types and core types.
// ----------------------------------------------------------------------

private fun CapabilityKind.toCore(): DeclaredCapability = when (this) {
    CapabilityKind.Camera -> DeclaredCapability.Camera
    CapabilityKind.Microphone -> DeclaredCapability.Microphone
    CapabilityKind.Speaker -> DeclaredCapability.Speaker
    CapabilityKind.Display -> DeclaredCapability.Display
    CapabilityKind.Location -> DeclaredCapability.Location
    CapabilityKind.Notifications -> DeclaredCapability.Notifications
    is CapabilityKind.Other -> DeclaredCapability.Custom(name)
}

private fun DeclaredCapability.toPublic(): CapabilityKind = when (this) {
    DeclaredCapability.Camera -> CapabilityKind.Camera
    DeclaredCapability.Microphone -> CapabilityKind.Microphone
    DeclaredCapability.Speaker -> CapabilityKind.Speaker
    DeclaredCapability.Display -> CapabilityKind.Display
    DeclaredCapability.Location -> CapabilityKind.Location
    DeclaredCapability.Notifications -> CapabilityKind.Notifications
    is DeclaredCapability.Custom -> CapabilityKind.Other(name)
}

/**
 * Only the four hardware flags are carried over into the device set.
 */
private fun GlassesCapabilities.toCore(): DeviceCapabilitySet =
    DeviceCapabilitySet(camera = camera, microphone = microphone, speaker = speaker, display = display)

private fun CapabilityTile.toEntry(): CapabilityEntry = CapabilityEntry(
    id = id,
    kind = kind.toPublic(),
    label = label,
    icon = icon,
    availability = when (state) {
        // This exhaustive when fails to compile if a tile state is added, which forces a public
        // availability mapping.
        CapabilityTileState.ACTIVE -> CapabilityAvailability.Active
        CapabilityTileState.UNAVAILABLE -> CapabilityAvailability.Unavailable
        CapabilityTileState.PENDING -> CapabilityAvailability.Pending
    },
)

// Render toggles in the connection page's declaration order. The flat map
// preserves no ordering guarantees of its own.
private fun renderToggles(state: Map<String, JsonElement>, footprint: Set<CapabilityKind>): List<ToggleEntry> =
    connectionPageToggles(used = footprint.map { it.toCore() }).map { def ->
        ToggleEntry(
            id = def.key,
            label = def.label,
            description = def.description,
            value = toggleDisplayValue(def.kind, state[def.key]?.toString(), def.defaultValue),
            icon = def.icon,
            kind = when (def.kind) {
                // A new ToggleValueKind breaks compilation here until it gets a public entry kind.
                ToggleValueKind.BOOL -> ToggleEntryKind.Bool
                ToggleValueKind.LISTENING_MODE_ENUM -> ToggleEntryKind.ListeningModeEnum
            },
        )
    }
