package com.zennelor.glasses.core

/*
 * What the connection page shows: whether the user must sign in, one tile per capability the app
 * uses, and the toggles that apply to those capabilities. Toggle values arrive as raw JSON text
 * (`JsonElement.toString()`), so a string keeps its quotes: `true`, `"wake_word"`, or null when the
 * toggle is absent.
 */

/** True only while the user has not registered: every other state reports authorized. */
fun glassesStateRequiresAuth(state: GlassesState): Boolean = state is GlassesState.NotRegistered

/**
 * One tile per capability in [footprint], in its order and without repeats. The glasses' own
 * hardware (camera, microphone, speaker, display) is PENDING until [isConnected], then ACTIVE when
 * [deviceCaps] has it and UNAVAILABLE when not; phone-side capabilities (location,
 * notifications, custom ones) are ACTIVE whether or not glasses are connected.
 */
fun resolveCapabilityTiles(
    footprint: List<DeclaredCapability>,
    deviceCaps: DeviceCapabilitySet,
    isConnected: Boolean,
): List<CapabilityTile> = footprint.distinct().map { capability ->
    val hardware: Boolean? = when (capability) {
        DeclaredCapability.Camera -> deviceCaps.camera
        DeclaredCapability.Microphone -> deviceCaps.microphone
        DeclaredCapability.Speaker -> deviceCaps.speaker
        DeclaredCapability.Display -> deviceCaps.display
        DeclaredCapability.Location, DeclaredCapability.Notifications, is DeclaredCapability.Custom -> null
    }
    val state = when {
        hardware == null -> CapabilityTileState.ACTIVE
        !isConnected -> CapabilityTileState.PENDING
        hardware -> CapabilityTileState.ACTIVE
        else -> CapabilityTileState.UNAVAILABLE
    }
    val (id, label, icon) = when (capability) {
        DeclaredCapability.Camera -> Triple("camera", "Camera", "camera")
        DeclaredCapability.Microphone -> Triple("microphone", "Microphone", "mic")
        DeclaredCapability.Speaker -> Triple("speaker", "Speaker", "volume_up")
        DeclaredCapability.Display -> Triple("display", "Display", "visibility")
        DeclaredCapability.Location -> Triple("location", "Location", "location_on")
        DeclaredCapability.Notifications -> Triple("notifications", "Notifications", "notifications")
        is DeclaredCapability.Custom -> Triple("custom:${capability.name}", capability.name, "extension")
    }
    CapabilityTile(id = id, kind = capability, label = label, icon = icon, state = state)
}

/**
 * The toggles the connection page offers, in display order: those of the capabilities in [used]
 * (camera, microphone, speaker; privacy mode with either camera or microphone) and battery saver,
 * which always applies. Keys and defaults match the toggle client's defaults.
 */
fun connectionPageToggles(used: List<DeclaredCapability>): List<ToggleDefinition> {
    val camera = DeclaredCapability.Camera in used
    val microphone = DeclaredCapability.Microphone in used
    return buildList {
        if (microphone) {
            add(ToggleDefinition("listening_mode", "Wake word", "Listen for the wake phrase", "hearing",
                ToggleValueKind.LISTENING_MODE_ENUM, true))
            add(ToggleDefinition("audio_capture_enabled", "Microphone", "Let the app hear through the glasses",
                "mic", ToggleValueKind.BOOL, true))
            add(ToggleDefinition("transcription_enabled", "Transcription", "Turn speech into text", "subtitles",
                ToggleValueKind.BOOL, false))
        }
        if (camera) {
            add(ToggleDefinition("camera_streaming_enabled", "Camera", "Let the app see through the glasses",
                "camera", ToggleValueKind.BOOL, true))
        }
        if (DeclaredCapability.Speaker in used) {
            add(ToggleDefinition("voice_confirmations", "Voice confirmations", "Speak a short confirmation",
                "record_voice_over", ToggleValueKind.BOOL, true))
        }
        if (camera || microphone) {
            add(ToggleDefinition("privacy_mode", "Privacy mode", "Block all capture", "privacy_tip",
                ToggleValueKind.BOOL, false))
        }
        add(ToggleDefinition("battery_save_mode", "Battery saver", "Lower frame rates to save power",
            "battery_saver", ToggleValueKind.BOOL, false))
    }
}

/**
 * The on/off a toggle shows. [rawJson] null or JSON null shows [defaultValue]. A BOOL toggle shows
 * `true` / `"true"` as on and `false` / `"false"` as off, anything else as [defaultValue]. A
 * listening mode shows `"off"` or false as off and any other mode (such as `"wake_word"`) as on.
 */
fun toggleDisplayValue(kind: ToggleValueKind, rawJson: String?, defaultValue: Boolean): Boolean {
    val text = rawJson?.trim()?.removeSurrounding("\"")?.trim()?.lowercase()
    if (text == null || text == "null") return defaultValue
    return when (kind) {
        ToggleValueKind.BOOL -> when (text) {
            "true" -> true
            "false" -> false
            else -> defaultValue
        }
        ToggleValueKind.LISTENING_MODE_ENUM -> when (text) {
            "off", "false" -> false
            "" -> defaultValue
            else -> true
        }
    }
}
