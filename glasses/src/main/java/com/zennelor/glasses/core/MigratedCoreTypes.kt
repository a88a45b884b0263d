/*
 * Extension helpers that turn core enums into wire strings, wrap a Throwable in a typed error with
 * a fixed code, and read the device from any ActiveState. Most wire strings are the lowercased
 * enum constant name, so renaming a constant changes what goes on the wire. The error helpers use
 * the cause's message, or its toString() when the message is null.
 */
package com.zennelor.glasses.core

public fun ZennelorEnvironment.wireValue(): String = name.lowercase()

/**
 * The code is always "transport_failure". The detail is cause.message, or cause.toString() when
 * the message is null.
 */
public fun ConnectError.Companion.transportFailure(cause: Throwable): ConnectError =
    ConnectError.TransportFailure("transport_failure", cause.message ?: cause.toString())

public val TranscriptSource.wireValue: String get() = name.lowercase()

public val TransportSelectionSource.wireValue: String get() = name.lowercase()

/**
 * Unlike the lowercase helpers, this gives fixed PascalCase strings, e.g. REAL_META becomes
 * "RealMeta". The when has no else, so a new constant will not compile until it is mapped here.
 */
public val TransportChosen.wireValue: String
    get() = when (this) {
        TransportChosen.REAL_META -> "RealMeta"
        TransportChosen.BROWSER_SIM -> "BrowserSim"
        TransportChosen.LOCAL_SIM -> "LocalSim"
        TransportChosen.PROJECTED_XR -> "ProjectedXr"
        TransportChosen.SYSTEM_AUDIO -> "SystemAudio"
        TransportChosen.BRILLIANT_BLE -> "BrilliantBle"
        TransportChosen.HTC_EAGLE -> "HtcEagle"
    }

public fun CaptureError.Companion.platformError(cause: Throwable): CaptureError =
    CaptureError.PlatformError("platform_error", cause.message ?: cause.toString())

public fun AudioError.Companion.platformError(cause: Throwable): AudioError =
    AudioError.PlatformError("platform_error", cause.message ?: cause.toString())

public fun TransportError.Companion.platformError(cause: Throwable): TransportError =
    TransportError.PlatformError("platform_error", cause.message ?: cause.toString())

/**
 * Each of the three states carries its own device field, and this returns whichever one applies.
 */
public val ActiveState.device: DeviceInfo
    get() = when (val active = this) {
        is ActiveState.Connected -> active.device
        is ActiveState.SessionActive -> active.device
        is ActiveState.StreamActive -> active.device
    }
