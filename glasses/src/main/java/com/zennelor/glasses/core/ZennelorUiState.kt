package com.zennelor.glasses.core

/** One snapshot of what a connection page shows: connection, device, capabilities, toggles. */
data class ZennelorUiState(
    val connection: GlassesState,
    val authStatus: AuthStatus,
    val firmwareVersion: String?,
    val deviceModelName: String?,
    val capabilities: List<CapabilityEntry>,
    val toggles: List<ToggleEntry>,
    val voiceHints: List<VoiceHint>,
    val libraryVersion: String,
)

/** The device of an active connection, as [ActiveState.device]. */
fun getDevice(state: ActiveState): DeviceInfo = state.device
