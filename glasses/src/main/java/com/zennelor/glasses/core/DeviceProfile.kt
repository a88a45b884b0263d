package com.zennelor.glasses.core

/*
 * What a device can do, the line that tells the assistant about it, the backend host of each
 * channel, and which environment the SDK runs in.
 */

/**
 * Camera, microphone and speaker of glasses from [vendorId] (a [GlassesVendor] wire id, or
 * `system_audio` for phone audio) and [modelId] (a [GlassesDeviceType] wire id, when known).
 * [displayCapable] is the transport's live answer and is taken as the display flag.
 */
fun deviceCapabilityProfile(vendorId: String, modelId: String?, displayCapable: Boolean): DeviceCapabilitySet {
    val camera = when (GlassesDeviceType.fromWireId(modelId)) {
        GlassesDeviceType.ANDROID_XR_AUDIO_GLASSES -> false
        GlassesDeviceType.UNKNOWN -> when (GlassesVendor.fromWireId(vendorId)) {
            GlassesVendor.META, GlassesVendor.BRILLIANT, GlassesVendor.HTC -> true
            else -> false
        }
        else -> true
    }
    // Frame has no speaker; every other device plays audio.
    val speaker = GlassesDeviceType.fromWireId(modelId) != GlassesDeviceType.BRILLIANT_FRAME
    return DeviceCapabilitySet(camera = camera, microphone = true, speaker = speaker, display = displayCapable)
}

/**
 * One line telling the assistant which glasses it talks through and what they can do, e.g.
 * `Glasses: meta rayban_display (camera, microphone, speaker, display); display shows: image.`
 * The display part is left out when the glasses have none.
 */
fun glassesStateContextLine(
    vendorId: String,
    modelId: String,
    hasCamera: Boolean,
    hasMic: Boolean,
    hasSpeaker: Boolean,
    dcap: Boolean,
    cardVisible: Boolean,
    shownKind: String?,
): String {
    val caps = buildList {
        if (hasCamera) add("camera")
        if (hasMic) add("microphone")
        if (hasSpeaker) add("speaker")
        if (dcap) add("display")
    }
    val capsText = if (caps.isEmpty()) "no camera, microphone, speaker or display" else caps.joinToString()
    val line = "Glasses: $vendorId $modelId ($capsText)"
    if (!dcap) return "$line."
    val shown = if (cardVisible) (shownKind ?: "a card") else "nothing"
    return "$line; display shows: $shown."
}

/**
 * Backend host of [channel] in [env]: `api.` (operational), `telemetry.` or `attest.`, then
 * `dev.` / `beta.` / nothing for production, then `backend.example`. Runs on this machine map
 * these names to the backend stand-in.
 */
fun endpointHost(channel: EndpointChannel, env: ZennelorEnvironment): String {
    val prefix = when (channel) {
        EndpointChannel.OPERATIONAL -> "api"
        EndpointChannel.TELEMETRY -> "telemetry"
        EndpointChannel.ATTEST -> "attest"
    }
    val envPart = when (env) {
        ZennelorEnvironment.DEVELOPMENT -> "dev."
        ZennelorEnvironment.BETA -> "beta."
        ZennelorEnvironment.PRODUCTION -> ""
    }
    return "$prefix.${envPart}backend.example"
}

/**
 * The environment the SDK uses given the one the app [declared] and how the build looks
 * ([classified]). Two mismatches change it, because each would send data to the wrong backend:
 * a store-installed build left on DEVELOPMENT (the default) runs as PRODUCTION, and a debuggable
 * or emulator build declared BETA / PRODUCTION runs as DEVELOPMENT. Other mismatches keep the
 * declared environment; every mismatch carries a reason, agreement or UNKNOWN carries none.
 */
fun reconcileEnvironment(declared: ZennelorEnvironment, classified: EnvironmentClassification): EnvironmentReconciliation {
    val looks = when (classified) {
        EnvironmentClassification.LOOKS_PRODUCTION -> ZennelorEnvironment.PRODUCTION
        EnvironmentClassification.LOOKS_BETA -> ZennelorEnvironment.BETA
        EnvironmentClassification.LOOKS_DEVELOPMENT -> ZennelorEnvironment.DEVELOPMENT
        EnvironmentClassification.UNKNOWN -> return EnvironmentReconciliation(declared, null)
    }
    if (looks == declared) return EnvironmentReconciliation(declared, null)
    val name = declared.wireValue()
    return when {
        declared == ZennelorEnvironment.DEVELOPMENT && looks == ZennelorEnvironment.PRODUCTION ->
            EnvironmentReconciliation(
                ZennelorEnvironment.PRODUCTION,
                "environment is $name but the app was installed from a store; using production " +
                    "(set ZennelorConfig.environment to silence this)",
            )
        looks == ZennelorEnvironment.DEVELOPMENT ->
            EnvironmentReconciliation(
                ZennelorEnvironment.DEVELOPMENT,
                "environment is $name but this is a debuggable or emulator build; using development",
            )
        else ->
            EnvironmentReconciliation(
                declared,
                "environment is $name but the build looks like ${looks.wireValue()}; keeping $name",
            )
    }
}
