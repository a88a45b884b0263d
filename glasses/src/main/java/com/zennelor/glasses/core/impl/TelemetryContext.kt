package com.zennelor.glasses.core.impl

/**
 * What every telemetry batch says about the app, the device and the SDK. Vendor and model are
 * read at send time, so a batch carries the device connected when it is sent.
 */
data class TelemetryContext(
    val endpoint: String,
    val appId: String?,
    val accountId: String?,
    val sessionId: String?,
    val anonymousDeviceId: String,
    val sdkVersion: String,
    val resolveVendorId: () -> String,
    val platform: String,
    val platformVersion: String?,
    val resolveModelId: () -> String?,
    val environment: String,
    val consent: Boolean,
    /** Device install id (`di_…`), sent as `x-zennelor-install-id` when set. */
    val installId: String? = null,
)
