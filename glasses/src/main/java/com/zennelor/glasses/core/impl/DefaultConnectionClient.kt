package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.ConnectError
import com.zennelor.glasses.core.ConnectionClient
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.GlassesState
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.SimulatorHint
import com.zennelor.glasses.core.TransportEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [ConnectionClient] implementation.
 *
 * Delegates [connect]/[disconnect]/[reconnect] to the injected [GlassesTransport],
 * keeps an internal [StateFlow] in sync with the transport's events, and
 * exposes a parallel [SimulatorHint] flow. The public [state]/[simulatorHint]
 * properties are read-only views of the private mutable backing flows.
 *
 * The event collector is launched in [scope] and lives as long as that scope.
 */
class DefaultConnectionClient(
    private val transport: GlassesTransport,
    scope: CoroutineScope,
) : ConnectionClient {

    /**
     * Stays NotRegistered until the transport emits its first StateChanged.
     */
    private val _state = MutableStateFlow<GlassesState>(GlassesState.NotRegistered)
    /**
     * Null means no hint has arrived yet.
     */
    private val _simulatorHint = MutableStateFlow<SimulatorHint?>(null)

    override val state: StateFlow<GlassesState> = _state.asStateFlow()
    override val simulatorHint: StateFlow<SimulatorHint?> = _simulatorHint.asStateFlow()

    /**
     * Both backing flows are declared above this block so they are initialised before the
     * collector can write to them.
     */
    init {
        // Started undispatched, so the collector is subscribed before the constructor returns: the
        // events flow replays nothing, and a connect made right after creation must not emit its
        // states and hints before anyone listens.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            transport.events.collect { ev ->
                // Exhaustive when — every TransportEvent variant is enumerated so that adding a
                // new variant without handling it is caught by the Kotlin compiler.
                when (ev) {
                    is TransportEvent.StateChanged -> _state.value = ev.state
                    is TransportEvent.CameraStreamStateChanged -> Unit
                    is TransportEvent.TranscriptEmitted -> Unit
                    is TransportEvent.SimulatorHintChanged -> _simulatorHint.value = ev.hint
                    is TransportEvent.HardwareAlertEvent -> Unit
                    is TransportEvent.ErrorEvent -> Unit
                }
            }
        }
    }

    /** Serialises `reconnect`'s internal disconnect→connect steps against concurrent calls. */
    private val reconnectMutex = Mutex()

    override suspend fun connect(deviceId: String?): ZennelorResult<Unit, ConnectError> =
        transport.connect(deviceId)

    override suspend fun disconnect() = transport.disconnect()

    /**
     * The lock covers only reconnect calls; direct connect or disconnect calls can still
     * interleave with its steps.
     */
    override suspend fun reconnect(deviceId: String?): ZennelorResult<Unit, ConnectError> =
        reconnectMutex.withLock {
            // The disconnect result is discarded; only the connect result is returned.
            transport.disconnect()
            transport.connect(deviceId)
        }
}
