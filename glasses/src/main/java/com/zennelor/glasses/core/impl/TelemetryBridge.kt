/*
 * Turns runtime events, connection-state changes and stream, capture and speak callbacks into
 * baseline telemetry events with flat key-value payloads. Two collectors started at construction
 * feed handleRuntimeEvent and handleConnectionState, while the StreamLifecycleHook methods are
 * called directly by the stream code. Connection timing lives in three volatile fields that record
 * when connecting began, when the session became active, and whether an opened event was sent.
 * Together these make each connection.closed follow a connection.opened, and closed events carry
 * the session duration plus a string cause mapped from DisconnectCause.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.DisconnectCause
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.GlassesState
import com.zennelor.glasses.core.RuntimeEvent
import com.zennelor.glasses.core.ToggleSource
import com.zennelor.glasses.core.TransportChosen
import com.zennelor.glasses.core.wireValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Bridge that subscribes to RuntimeEvent + GlassesState + stream lifecycle callbacks
 * and emits baseline telemetry events via DefaultTelemetryClient.
 *
 * The subscription collectors run for the lifetime of the [scope].
 *
 * @param telemetry The [DefaultTelemetryClient] the events are emitted through.
 * @param eventLogger Source of [RuntimeEvent] subscriptions.
 * @param connectionState Flow of [GlassesState] for the connection.
 * @param transportChosen Transport selection (used as `transportType` on `connection.opened`).
 * @param scope Outer scope for the two long-running collectors.
 * @param nowMs Wall-clock millisecond source. Injectable.
 */
internal class TelemetryBridge(
    private val telemetry: DefaultTelemetryClient,
    private val eventLogger: EventLogger,
    private val connectionState: Flow<GlassesState>,
    private val transportChosen: TransportChosen,
    scope: CoroutineScope,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : StreamLifecycleHook {

    // Connection-lifecycle timing state
    @Volatile private var connectingStartMs: Long? = null
    // Set when connection.opened is emitted and read on Disconnected to compute durationMs, then
    // cleared.
    @Volatile private var activeStartMs: Long? = null
    // Keeps repeated Active states from emitting duplicate opened events, and stops a Disconnected
    // with no prior open from emitting closed.
    @Volatile private var wasActive: Boolean = false

    // UNDISPATCHED runs each collector on the constructing thread until its first suspension, so
    // collection begins before init returns; later resumptions run on Dispatchers.Default.
    init {
        // Wire RuntimeEvent → telemetry events
        scope.launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            eventLogger.events.collect { ev ->
                handleRuntimeEvent(ev)
            }
        }

        // Wire GlassesState → connection.opened / connection.closed
        scope.launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            connectionState.collect { state ->
                handleConnectionState(state)
            }
        }
    }

    // --- StreamLifecycleHook ---

    override fun onStart(streamType: String, props: Map<String, Any?>) {
        // Props are added after streamType, so a "streamType" key inside props replaces the
        // argument.
        val data = mutableMapOf<String, Any?>("streamType" to streamType)
        data.putAll(props)
        telemetry.emitBaseline("stream.started", data)
    }

    override fun onStop(streamType: String, props: Map<String, Any?>, durationMs: Long) {
        // Props are merged last here too, so they can override both streamType and durationMs.
        val data = mutableMapOf<String, Any?>("streamType" to streamType, "durationMs" to durationMs)
        data.putAll(props)
        telemetry.emitBaseline("stream.stopped", data)
    }

    override fun onCapture(
        kind: String,
        outcome: String,
        durationMs: Long?,
        errorCode: String?,
        source: String?,
        sizeBytes: Long?,
    ) {
        // Each optional field is added only when non-null, so missing values are left out of the
        // payload rather than sent as null.
        val data = mutableMapOf<String, Any>("kind" to kind, "outcome" to outcome)
        if (durationMs != null) data["durationMs"] = durationMs
        if (errorCode != null) data["errorCode"] = errorCode
        if (source != null) data["source"] = source
        if (sizeBytes != null) data["sizeBytes"] = sizeBytes
        telemetry.emitBaseline("capture.completed", data)
    }

    override fun onSpeak(
        outcome: String,
        durationMs: Long?,
        bargedIn: Boolean?,
        charCount: Int?,
        errorCode: String?,
    ) {
        // Same omission rule as onCapture: only outcome is always present.
        val data = mutableMapOf<String, Any>("outcome" to outcome)
        if (durationMs != null) data["durationMs"] = durationMs
        if (bargedIn != null) data["bargedIn"] = bargedIn
        if (charCount != null) data["charCount"] = charCount
        if (errorCode != null) data["errorCode"] = errorCode
        telemetry.emitBaseline("speak.completed", data)
    }

    // --- Internal handlers (called by collectors) ---

    internal fun handleRuntimeEvent(ev: RuntimeEvent) {
        when (ev) {
            is RuntimeEvent.ToggleChanged -> {
                telemetry.emitBaseline(
                    "toggle.changed",
                    mapOf(
                        "key" to ev.key,
                        "source" to toggleSourceWire(ev.source),
                    ),
                )
            }
            is RuntimeEvent.CoexistenceWarning -> {
                // Every CoexistenceWarning is reported as a blocked audio_route condition; only
                // blockedCapability varies between events.
                telemetry.emitBaseline(
                    "device.condition_changed",
                    mapOf(
                        "condition" to "audio_route",
                        "state" to "blocked",
                        "blockedCapability" to ev.blocked,
                    ),
                )
            }
            // Other runtime events are not telemetry-emitted.
            else -> Unit
        }
    }

    internal fun handleConnectionState(state: GlassesState) {
        when (state) {
            is GlassesState.Connecting -> {
                // First Connecting wins for retries
                if (connectingStartMs == null) {
                    // Keeping the earliest timestamp makes timeToConnectMs span all retries. For
                    // example, Connecting at 1000, again at 1500, then Active at 2300 gives 1300.
                    connectingStartMs = nowMs()
                }
            }
            is GlassesState.Active -> {
                if (!wasActive) {
                    val startMs = connectingStartMs
                    // Null when Active arrives without a recorded Connecting; the timeToConnectMs
                    // key is then omitted.
                    val ttc: Long? = startMs?.let { nowMs() - it }
                    activeStartMs = nowMs()
                    wasActive = true
                    // Cleared so the next reconnect measures from its own first Connecting.
                    connectingStartMs = null
                    val data = mutableMapOf<String, Any>("transportType" to transportChosen.wireValue)
                    if (ttc != null) data["timeToConnectMs"] = ttc
                    telemetry.emitBaseline("connection.opened", data)
                }
            }
            is GlassesState.Disconnected -> {
                // With no opened event reported, nothing is emitted, but the connecting start is
                // still reset below.
                if (wasActive) {
                    val startMs = activeStartMs
                    // For example, active at 10000 and disconnected at 70000 gives durationMs
                    // 60000.
                    val durationMs: Long? = startMs?.let { nowMs() - it }
                    val cause = mapDisconnectCause(state.cause)
                    val extra = buildDisconnectExtras(state.cause)
                    val data = mutableMapOf<String, Any>()
                    if (durationMs != null) data["durationMs"] = durationMs
                    data["cause"] = cause
                    // Cause-specific extras are merged after the cause, so they sit alongside it
                    // in the same flat map.
                    data.putAll(extra)
                    telemetry.emitBaseline("connection.closed", data)
                    wasActive = false
                    activeStartMs = null
                }
                // Reset on every Disconnected so a failed attempt does not inflate the next
                // timeToConnectMs.
                connectingStartMs = null
            }
            else -> Unit // Other states leave wasActive as it is
        }
    }

    // --- helpers ---

    private fun mapDisconnectCause(c: DisconnectCause): String {
        // This when is an expression with no else branch, so a new DisconnectCause subtype stops
        // compilation here until it is given a wire string.
        return when (c) {
            is DisconnectCause.UserRequested -> "user_requested"
            is DisconnectCause.DeviceDroppedConnection -> "device_dropped"
            is DisconnectCause.ThermalCritical -> "thermal_critical"
            is DisconnectCause.HingesClosed -> "hinges_closed"
            is DisconnectCause.SimulatorSessionExpired -> "session_expired"
            is DisconnectCause.SimulatorBrowserClosed -> "browser_closed"
            is DisconnectCause.SimulatorMeterExhausted -> "meter_exhausted"
            is DisconnectCause.TransportFailure -> "transport_failure"
        }
    }

    // Only two causes carry extras. The session-expiry reason is its enum name lowercased, and a
    // transport failure reports the simple class name of the wrapped cause, falling back to
    // "Unknown" when the class has none, as with anonymous classes.
    private fun buildDisconnectExtras(c: DisconnectCause): Map<String, Any> {
        return when (c) {
            is DisconnectCause.SimulatorSessionExpired -> mapOf(
                "sessionExpireReason" to c.reason.name.lowercase(),
            )
            is DisconnectCause.TransportFailure -> mapOf(
                "transportErrorCode" to (c.cause::class.simpleName ?: "Unknown"),
            )
            else -> emptyMap()
        }
    }

    // The wire strings differ from the enum constant names, and the exhaustive when forces a
    // mapping for any new ToggleSource.
    private fun toggleSourceWire(s: ToggleSource): String = when (s) {
        ToggleSource.UI -> "ui"
        ToggleSource.VOICE_COMMAND -> "voice"
        ToggleSource.AUTOMATION_TRIGGER -> "automation"
    }
}
