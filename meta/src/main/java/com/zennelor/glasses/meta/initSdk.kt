/*
 * Initializes the wearables SDK for one request and reports to core exactly once: null on success,
 * or an sdk_init_failed error carrying the thrown message.
 */
package com.zennelor.glasses.meta

import android.content.Context
import com.zennelor.glasses.core.BridgeError
import com.meta.wearable.dat.core.Wearables
import kotlinx.coroutines.launch

internal suspend fun MetaHardwareBridge.initSdkTask(requestId: String) {
    try {
        ensureBluetoothPermission()

        // Use the current activity, or wait up to 10 s for one.
        // Falls back to applicationContext only if no activity is available.
        val context: Context = foregroundTracker?.current
            ?: foregroundTracker?.await(10_000L)
            ?: applicationContext

        Wearables.initialize(context)

        // Reached only when initialize returns, so a throwing initialize never registers the
        // observer.
        attachReachabilityObserver()

        core?.onSdkInitResult(requestId, null)

        // Camera and microphone permissions are requested in the background
        // without blocking init.
        scope.launch { ensureCameraPermission() }
        scope.launch { ensureRecordAudioPermission() }
    } catch (t: Throwable) {
        // Catches throws before the success report, including the Bluetooth check; failures inside
        // the launched permission requests never reach here.
        core?.onSdkInitResult(
            requestId,
            BridgeError(code = "sdk_init_failed", message = t.message ?: "init failed"),
        )
    }
}
