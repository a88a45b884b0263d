/*
 * Creates a device session for one request and reports the result to the core. A device is chosen,
 * camera permission is probed, and the session is created. On success the session and first
 * available device are stored under stateMutex before the core is called. Any throwable on the
 * way, including a result with no session, is reported as a "create_session_failed" platform
 * error; a cancellation is then rethrown.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.DeviceSessionError
import com.zennelor.glasses.core.LogLevel
import com.zennelor.glasses.core.RuntimeEvent
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.selectors.SpecificDeviceSelector
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.Permission
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * Body of [MetaHardwareBridge.createDeviceSession].
 *
 * Selects an explicit device if [deviceId] is supplied, else auto-selects. Probes
 * `Wearables.checkPermissionStatus(CAMERA)` first, then `Wearables.createSession`. On success the
 * session is stored in [MetaHardwareBridge.deviceSession] and the first available device in
 * [MetaHardwareBridge.currentDevice]. On failure the dat-defined `DeviceSessionError` is logged
 * as a warning through the event logger and the core is told that session creation failed.
 */
internal suspend fun MetaHardwareBridge.createDeviceSessionAction(deviceId: String?, requestId: String) {
    // A null deviceId lets the platform choose the device; any other value selects that exact
    // identifier.
    val selector = if (deviceId != null) {
        SpecificDeviceSelector(DeviceIdentifier(deviceId))
    } else {
        AutoDeviceSelector()
    }
    try {
        // Permission probe; its outcome is not used here.
        runCatching { Wearables.checkPermissionStatus(Permission.CAMERA) }

        val createResult = Wearables.createSession(selector)
        // This only logs the failure. The camera hint is added only when the camera is declared
        // but its permission is missing.
        createResult.onFailure { error, _ ->
            val hint = if (cameraDeclared() && !hasCameraPermission()) {
                " \u2014 camera permission not granted; grant Camera access to capture photo/video"
            } else {
                ""
            }
            eventLogger?.emit(
                RuntimeEvent.Log(LogLevel.WARN, "device session: createSession failed (dat=$error)$hint"),
            )
        }
        // A failed result gives null here, so the throw sends it to the catch block and the core
        // gets the error with this message.
        val session = createResult.getOrNull()
            ?: throw IllegalStateException("createSession returned no session")
        // Each field gets its own locked write, and the session is stored before the device lookup
        // runs.
        stateMutex.withLock { deviceSession = session }
        val device = firstAvailableDevice()
        stateMutex.withLock { currentDevice = device }
        core?.onDeviceSessionCreated(requestId, device, error = null)
    } catch (t: Throwable) {
        // The throwable's message becomes the error detail, with a fixed fallback when it has
        // none.
        core?.onDeviceSessionCreated(
            requestId,
            info = null,
            error = DeviceSessionError.PlatformError(
                "create_session_failed",
                t.message ?: "session creation failed",
            ),
        )
        if (t is CancellationException) throw t
    }
}
