/*
 * Bridges the core glasses interface to the wearables SDK: it starts and reuses a device session,
 * turns SDK device records into core DeviceInfo values, and maps SDK quality, device-type and
 * capture-error values to core ones. Sessions are created under stateMutex, and the observer
 * collectors are launched before start() is called. The wait for STARTED happens after the lock is
 * released. Each observer runs as one replaceable Job in the shared scope; attaching a new one
 * cancels the one it replaces. Outgoing audio skips the session and goes to a SystemAudioBridge.
 */
package com.zennelor.glasses.meta

import android.util.Log
import com.zennelor.glasses.core.BridgeError
import com.zennelor.glasses.core.CaptureError
import com.zennelor.glasses.core.DeviceInfo
import com.zennelor.glasses.core.HardwareBridge
import com.zennelor.glasses.core.Resolution
import com.zennelor.glasses.core.SystemAudioBridge
import com.zennelor.glasses.core.deviceTypeWireId
import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.types.CaptureError as MetaCaptureError
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.camera.types.VideoQuality
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceType
import com.meta.wearable.dat.core.types.Permission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MetaHardwareBridge : HardwareBridge {

    /**
     * SupervisorJob means one observer coroutine that fails does not cancel the others or the
     * scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Held while deviceSession is read or replaced and its observers are attached, so concurrent
     * callers cannot create two sessions.
     */
    internal val stateMutex = Mutex()

    internal var deviceSession: DeviceSession? = null

    private var deviceSessionStateJob: Job? = null
    private var deviceSessionErrorJob: Job? = null
    private var streamSessionStateJob: Job? = null
    private var reachabilityJob: Job? = null

    internal val systemAudio = SystemAudioBridge()

    @Volatile
    private var lastSeenDeviceType: DeviceType? = null

    /**
     * Returns the live session, or null only when createSession fails. A session that never
     * reaches STARTED within 8 seconds is still returned, so callers must check its state
     * themselves.
     */
    internal suspend fun ensureDeviceSessionStarted(): DeviceSession? {
        val session = stateMutex.withLock {
            val existing = deviceSession
            if (existing != null) {
                val s = existing.state.value
                // Any state other than STOPPED or STOPPING counts as reusable, including one that
                // has not finished starting.
                if (s != DeviceSessionState.STOPPED && s != DeviceSessionState.STOPPING) {
                    return@withLock existing
                }
                // Observers of a stopped session are cancelled before it is dropped, so they
                // cannot report on the replacement's behalf.
                deviceSessionStateJob?.cancel()
                deviceSessionStateJob = null

                deviceSessionErrorJob?.cancel()
                deviceSessionErrorJob = null

                deviceSession = null
            }
            // Refreshes the camera permission status; the result and any failure are ignored.
            runCatching { Wearables.checkPermissionStatus(Permission.CAMERA) }
            val newSession =
                Wearables.createSession(AutoDeviceSelector()).getOrNull() ?: return@withLock null
            deviceSession = newSession
            // Collectors are launched before start() so that the transitions start() triggers have
            // a listener.
            attachDeviceSessionObserver(newSession)
            newSession.start()
            newSession
        }

        if (session == null) return null

        // Fast path: no wait and no log when the session is already up.
        if (session.state.value == DeviceSessionState.STARTED) {
            return session
        }

        val stateBeforeWait = session.state.value
        val tWait = System.nanoTime()
        // The wait runs outside the mutex, so other callers are not blocked for up to 8 seconds.
        val reachedStarted =
            withTimeoutOrNull(8_000) {
                session.state.first { it == DeviceSessionState.STARTED }
            } != null
        // Nanoseconds to milliseconds, e.g. 8_000_000_000 ns gives 8000 ms on timeout.
        val waitedMs = (System.nanoTime() - tWait) / 1_000_000
        Log.i(
            TAG,
            "device session: await STARTED from=$stateBeforeWait -> ${if (reachedStarted) "STARTED" else "TIMEOUT"} after ${waitedMs}ms",
        )

        return session
    }

    /**
     * Uses only the first known device. When there is none, or its metadata is missing, it falls
     * back to "unknown", a default name, empty firmware, UNKNOWN type and a null model id.
     */
    internal suspend fun firstAvailableDevice(): DeviceInfo {
        val devices = Wearables.devices.value
        val id = devices.firstOrNull()
        val device = id?.let { Wearables.devicesMetadata[it]?.value }
        Log.i(
            TAG,
            "device resolve: id=${id?.identifier} " +
                "type=${device?.deviceType} link=${device?.linkState} " +
                "compat=${device?.compatibility} fw=${device?.firmwareInfo}",
        )
        // Assigned even when null, which clears the model id that currentDeviceModelId reports.
        lastSeenDeviceType = device?.deviceType
        return DeviceInfo(
            identifier = id?.identifier ?: "unknown",
            name = device?.name ?: "Meta Ray-Ban",
            firmwareVersion = device?.firmwareInfo ?: "",
            deviceType = mapDeviceType(device?.deviceType),
            vendor = "meta",
            deviceModelId = wireIdOf(device?.deviceType),
        )
    }

    /**
     * Null until a device with a known SDK type has been resolved.
     */
    override fun currentDeviceModelId(): String? = wireIdOf(lastSeenDeviceType)

    /**
     * A null SDK type stays null instead of mapping to the UNKNOWN wire id.
     */
    private fun wireIdOf(dt: DeviceType?): String? =
        dt?.let { deviceTypeWireId(mapDeviceType(it)) }

    /**
     * Same shape as firstAvailableDevice, but for a device the caller already has, so no fallbacks
     * apart from empty firmware.
     */
    internal fun deviceInfoOf(
        id: DeviceIdentifier,
        device: Device,
    ): DeviceInfo {
        lastSeenDeviceType = device.deviceType
        return DeviceInfo(
            identifier = id.identifier,
            name = device.name,
            firmwareVersion = device.firmwareInfo ?: "",
            deviceType = mapDeviceType(device.deviceType),
            vendor = "meta",
            deviceModelId = wireIdOf(device.deviceType),
        )
    }

    internal fun attachReachabilityObserver() {
        // Cancelled first so only one collector ever follows the device list.
        reachabilityJob?.cancel()
        reachabilityJob =
            scope.launch {
                Wearables.devices
                    .transformLatest(reachabilityTransform())
                    .collect(reachabilityCollector(this@MetaHardwareBridge))
            }
    }

    /**
     * State and error streams get separate jobs, and each replaces its predecessor.
     */
    internal fun attachDeviceSessionObserver(session: DeviceSession) {
        deviceSessionStateJob?.cancel()
        deviceSessionStateJob =
            scope.launch {
                observeDeviceSessionState(session, this@MetaHardwareBridge)
            }

        deviceSessionErrorJob?.cancel()
        deviceSessionErrorJob =
            scope.launch {
                observeDeviceSessionErrors(session, this@MetaHardwareBridge)
            }
    }

    private fun attachStreamSessionObserver(session: Stream) {
        streamSessionStateJob?.cancel()
        streamSessionStateJob =
            scope.launch {
                observeStreamSessionState(session, this@MetaHardwareBridge)
            }
    }

    /**
     * STOPPING counts as terminal along with STOPPED and CLOSED, so a stream that is shutting down
     * is treated as gone.
     */
    internal fun isTerminalStreamState(s: StreamState): Boolean =
        s == StreamState.STOPPING || s == StreamState.STOPPED || s == StreamState.CLOSED

    private fun mapQuality(r: Resolution): VideoQuality =
        when (r) {
            Resolution.LOW -> VideoQuality.LOW
            Resolution.MEDIUM -> VideoQuality.MEDIUM
            Resolution.HIGH -> VideoQuality.HIGH
        }

    /**
     * Exhaustive over the SDK enum; a null type and UNKNOWN both map to core UNKNOWN.
     */
    private fun mapDeviceType(dt: DeviceType?): com.zennelor.glasses.core.DeviceType =
        when (dt) {
            DeviceType.RAY_BAN_META -> com.zennelor.glasses.core.DeviceType.META_RAYBAN
            DeviceType.RAY_BAN_DISPLAY -> com.zennelor.glasses.core.DeviceType.META_RAYBAN_DISPLAY
            DeviceType.OAKLEY_HSTN -> com.zennelor.glasses.core.DeviceType.OAKLEY_META_HSTN
            DeviceType.OAKLEY_VANGUARD -> com.zennelor.glasses.core.DeviceType.OAKLEY_META_VANGUARD
            DeviceType.RAYBAN_META_OPTICS -> com.zennelor.glasses.core.DeviceType.RAYBAN_META_OPTICS
            DeviceType.GLASSES_GENERIC -> com.zennelor.glasses.core.DeviceType.META_GLASSES
            DeviceType.UNKNOWN, null -> com.zennelor.glasses.core.DeviceType.UNKNOWN
        }

    /**
     * CaptureInProgress shares the "coexistence_blocked" code with captureErrorMessage's
     * CoexistenceBlocked. CaptureFailed passes the SDK description through as the message.
     */
    internal fun mapCaptureError(e: MetaCaptureError): BridgeError =
        when (e) {
            is MetaCaptureError.DeviceDisconnected ->
                BridgeError("device_disconnected", "device disconnected")

            is MetaCaptureError.NotStreaming ->
                BridgeError("not_streaming", "stream not ready")

            is MetaCaptureError.CaptureInProgress ->
                BridgeError("coexistence_blocked", "capture in progress")

            is MetaCaptureError.CaptureFailed -> BridgeError("capture_failed", e.description)
        }

    /**
     * Fixed codes except PlatformError, e.g. code 5 with message "busy" becomes "5: busy".
     */
    internal fun captureErrorMessage(e: CaptureError): String =
        when (e) {
            is CaptureError.NotConnected -> "not_connected"
            is CaptureError.PermissionDenied -> "permission_denied"
            is CaptureError.HingesClosed -> "hinges_closed"
            is CaptureError.ThermalCritical -> "thermal_critical"
            is CaptureError.CoexistenceBlocked -> "coexistence_blocked"
            is CaptureError.StreamPaused -> "stream_paused"
            is CaptureError.DisabledByUser -> "disabled_by_user"
            is CaptureError.PlatformError -> "${e.code}: ${e.message}"
        }

    override suspend fun playOutgoingAudioChunk(
        sampleRate: Int,
        pcmBytes: ByteArray
    ) {
        // Playback goes to the SystemAudioBridge and does not depend on deviceSession being
        // started.
        systemAudio.playOutgoingAudioChunk(sampleRate, pcmBytes)
    }

    companion object {
        private const val TAG = "Zennelor"
    }
}
