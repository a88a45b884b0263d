/*
 * Starts the device session created earlier and reports the outcome to core exactly once on every
 * path, using null for success and a DeviceSessionError otherwise. The session is read under
 * stateMutex, its state observer is attached, start() is called, and then the code waits up to 12
 * seconds for the state flow to emit STARTED. Exceptions thrown while starting or waiting become
 * errors.
 */
package com.zennelor.glasses.meta

import android.util.Log
import com.zennelor.glasses.core.DeviceSessionError
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

/**
 * Starts the created {@link DeviceSession} and gates on it reaching STARTED.
 * The outcome (success, no eligible device, session won't start) is reported
 * through `core.onDeviceSessionStarted`.
 */
suspend fun MetaHardwareBridge.startDeviceSessionWork(requestId: String) {
    // The lock is held only long enough to read deviceSession, so start() and the 12-second wait
    // run without holding stateMutex.
    val session =
        stateMutex.withLock { deviceSession } ?: run {
            core?.onDeviceSessionStarted(
                requestId,
                DeviceSessionError.PlatformError("no_session", "createDeviceSession not called")
            )
            return
        }
    try {
        // Attach the state observer BEFORE start().
        attachDeviceSessionObserver(session)
        session.start()
        // Gate on the session actually reaching STARTED.
        val started =
            withTimeoutOrNull(12_000L) {
                // first suspends until STARTED appears. withTimeoutOrNull yields null when the
                // time runs out, so started is true only if STARTED was seen in time.
                session.state.first { it == DeviceSessionState.STARTED }
            } != null
        if (started) {
            Log.i("Zennelor", "device session: STARTED (start gated)")
            core?.onDeviceSessionStarted(requestId, null)
        } else {
            Log.w("Zennelor", "device session: did NOT reach STARTED in 12s")
            core?.onDeviceSessionStarted(
                requestId,
                DeviceSessionError.PlatformError(
                    "session_not_started",
                    "session did not reach STARTED within 12s"
                )
            )
        }
    } catch (t: Throwable) {
        val error: DeviceSessionError =
            if (t.message?.contains("eligible", ignoreCase = true) == true) {
                DeviceSessionError.NoEligibleDevice
            } else {
                DeviceSessionError.PlatformError(
                    "start_session_failed",
                    t.message ?: "session start failed"
                )
            }
        core?.onDeviceSessionStarted(requestId, error)
        if (t is CancellationException) throw t
    }
}
