/*
 * Bridges the core's hardware requests to the Meta wearables SDK. Each overridden entry point
 * launches a coroutine in scope, so the caller returns at once and registration results come back
 * later through core with the same request id. Device-session create and start are handed to run
 * helpers along with this bridge. Stopping takes the held session under stateMutex, cancels its
 * two job handles and then stops it. Registration and the audio permission request both need an
 * Activity and fall back to foregroundTracker with bounded waits.
 */
package com.zennelor.glasses.meta

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.HardwareBridge
import com.zennelor.glasses.core.LogLevel
import com.zennelor.glasses.core.RegistrationOutcome
import com.zennelor.glasses.core.RuntimeEvent
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.RegistrationState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Every Activity lookup falls back to foregroundTracker, so with no tracker and no Activity from
 * activityProvider, registration never calls the SDK's startRegistration and the permission
 * request returns early.
 */
public class MetaHardwareBridge(
    private val applicationContext: Context,
    /** Returns the foreground [Activity], if the caller has one. May be null. */
    private val activityProvider: (() -> Activity?)? = null,
    /** Receives runtime log events. */
    private val eventLogger: EventLogger? = null,
    /** Tracks the current foreground Activity; used when [activityProvider] yields none. */
    private val foregroundTracker: ForegroundActivityTracker? = null,
) : HardwareBridge {

    /** Device session currently held by this bridge. */
    private var deviceSession: DeviceSession? = null
    /**
     * Per-session job handles; resetDeviceSession cancels and nulls both before stopping the
     * session, so neither keeps running against a session that is gone.
     */
    private var deviceSessionStateJob: Job? = null
    private var deviceSessionErrorJob: Job? = null

    /**
     * Requests `android.permission.RECORD_AUDIO` when the app declares it and
     * it is not granted yet. Apps that don't declare it are left untouched.
     *
     * The request needs an Activity, so without a foreground one this waits
     * (bounded) for it and skips the request if none shows up. After the
     * request the grant is polled for a bounded time and the outcome is
     * logged. Denial does not throw.
     */
    private suspend fun ensureRecordAudioPermission() {
        if (!audioDeclared()) return // optional — not declared, not requested
        // Checked before any Activity lookup, so an app that already holds the grant never waits
        // on the tracker.
        if (hasRecordAudioPermission()) return
        // Bounded wait for an Activity Context; none ⇒ skip, never throw.
        val bindActivity = foregroundTracker?.current
            ?: foregroundTracker?.await(AUDIO_GRANT_TIMEOUT_MS)
            ?: return
        if (hasRecordAudioPermission()) return // granted during the bounded wait
        eventLogger?.emit(
            RuntimeEvent.Log(
                LogLevel.INFO,
                "record_audio permission: requesting",
            ),
        )
        // Any exception from the request is dropped; the polling below still runs and logs not
        // granted unless the grant appears within the poll window.
        runCatching {
            bindActivity.requestPermissions(
                arrayOf(android.Manifest.permission.RECORD_AUDIO),
                AUDIO_PERMISSION_REQUEST_CODE,
            )
        }
        // Poll the grant state for up to 30 s to give the user time to answer the prompt.
        withTimeoutOrNull(GRANT_POLL_TIMEOUT_MS) {
            // On expiry withTimeoutOrNull cancels the delay and returns null; that result is
            // ignored because the grant is read again below.
            while (!hasRecordAudioPermission()) {
                delay(GRANT_POLL_STEP_MS)
            }
        }
        // Read again after the poll, so the logged outcome matches the real state even when the
        // timeout fired.
        val granted = hasRecordAudioPermission()
        eventLogger?.emit(
            RuntimeEvent.Log(
                if (granted) LogLevel.INFO else LogLevel.WARN,
                "record_audio permission: ${if (granted) "granted" else "not granted"}",
            ),
        )
        // Not a hard throw: a declined or unanswered prompt must not abort the caller.
    }

    /** `RECORD_AUDIO == PERMISSION_GRANTED` — the authoritative grant read. */
    private fun hasRecordAudioPermission(): Boolean =
        applicationContext.checkSelfPermission(
            android.Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    /** Whether the app's manifest declares `RECORD_AUDIO`; false if it can't be read. */
    private fun audioDeclared(): Boolean = runCatching {
        // GET_PERMISSIONS is needed for requestedPermissions to be filled; a missing package or
        // any other exception makes audioDeclared false via getOrDefault.
        val pkg = applicationContext.packageManager
            .getPackageInfo(applicationContext.packageName, PackageManager.GET_PERMISSIONS)
        // requestedPermissions can be null when nothing is requested, and the == true check turns
        // that into false.
        pkg.requestedPermissions?.contains(android.Manifest.permission.RECORD_AUDIO) == true
    }.getOrDefault(false)

    /**
     * Only two outcomes are ever sent from here, AlreadyRegistered or Registered; if the
     * registration state never matches, the coroutine stays suspended and no result is reported.
     */
    override fun startRegistration(requestId: String) {
        scope.launch {
            // Check the SDK's current registration before calling
            // startRegistration() so an already registered app is reported as such.
            val current = Wearables.registrationState.value
            // The flow's current value is read once; any other state goes on to the handoff.
            if (current == RegistrationState.REGISTERED) {
                core?.onRegistrationResult(requestId, RegistrationOutcome.AlreadyRegistered)
                return@launch
            }
            eventLogger?.emit(
                RuntimeEvent.Log(
                    LogLevel.INFO,
                    "registration: app not registered — starting handoff",
                ),
            )
            // Prefer the provided Activity, then the tracked foreground one,
            // waiting up to 10 s for one to appear.
            val activity: android.app.Activity? = activityProvider?.invoke()
                ?: foregroundTracker?.current
                ?: foregroundTracker?.await(10_000L)
            // Without an Activity the SDK call is skipped, but the waits below still watch
            // registrationState, so a registration reached another way is still reported.
            if (activity != null) {
                try {
                    Wearables.startRegistration(activity)
                } catch (e: Throwable) {
                    // Ignored; the bounded wait below still runs.
                }
            }
            // Bound the Meta-handoff wait to 15 seconds.
            val handoffStarted = withTimeoutOrNull(15_000L) { awaitRegistrationStart() }
            // null means awaitRegistrationStart did not finish within 15 s, so the code logs a
            // hint and waits on registrationState with registrationStateReached as the predicate.
            if (handoffStarted == null) {
                eventLogger?.emit(
                    RuntimeEvent.Log(
                        LogLevel.WARN,
                        "registration: still waiting — are the glasses awake and connected in the Meta AI app?",
                    ),
                )

                // No timeout here: wait as long as the user takes to
                // complete pairing in the Meta AI app.
                Wearables.registrationState.first { registrationStateReached(it) }
            }
            eventLogger?.emit(
                RuntimeEvent.Log(
                    LogLevel.INFO, "registration: registered",
                ),
            )
            // Reached from both paths, the 15 s handoff or the unbounded wait, so either one
            // reports Registered.
            core?.onRegistrationResult(requestId, RegistrationOutcome.Registered)
        }
    }

    /**
     * Creates the device session for [deviceId].
     *
     * @param requestId correlation id reported back with the result.
     */
    override fun createDeviceSession(
        requestId: String,
        deviceId: String?,
    ) {
        // Launched in scope, so this returns before the session is created; requestId and this
        // bridge go to runCreateDeviceSession unchanged.
        scope.launch {
            runCreateDeviceSession(deviceId, bridge = this@MetaHardwareBridge, requestId = requestId)
        }
    }

    /** Starts the device session held by this bridge for [requestId]. */
    override fun startDeviceSession(requestId: String) {
        scope.launch {
            runStartDeviceSession(bridge = this@MetaHardwareBridge, requestId = requestId)
        }
    }

    /** Close and release the DAT device session held by this bridge. */
    override fun stopDeviceSession() {
        // Takes no requestId and reports no result; with no held session every step in
        // resetDeviceSession acts on null and does nothing.
        scope.launch {
            resetDeviceSession()
        }
    }

    /**
     * Clearing deviceSession inside stateMutex means a second reset running alongside gets null
     * and skips stop, so each session is stopped by at most one caller.
     */
    private suspend fun resetDeviceSession() {
        // Snapshot + clear under the lock, stop outside the lock.
        val screen = stateMutex.withLock {
            val live = deviceSession
            deviceSession = null
            live
        }
        // Cancel the per-session state + error collectors before `session.stop()`.
        deviceSessionStateJob?.cancel()
        deviceSessionStateJob = null
        deviceSessionErrorJob?.cancel()
        deviceSessionErrorJob = null
        // Runs after the lock is released, so other holders of stateMutex aren't blocked while the
        // session shuts down.
        screen?.stop()
    }

    companion object {
        /** Foreground-Activity wait + grant-poll bounds for [ensureRecordAudioPermission]. */
        private const val AUDIO_GRANT_TIMEOUT_MS = 300_000L
        /**
         * 30_000 / 200 gives about 150 grant checks after the prompt; the 300_000 ms Activity wait
         * is separate and applies before the request.
         */
        private const val GRANT_POLL_TIMEOUT_MS = 30_000L
        private const val GRANT_POLL_STEP_MS = 200L

        /** Request code for the OS permission prompt. */
        private const val AUDIO_PERMISSION_REQUEST_CODE = 7404
    }
}
