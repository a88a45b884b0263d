package com.zennelor.glasses.core

import kotlinx.coroutines.flow.StateFlow

/**
 * A Bluetooth connection to a glasses device. `state` is a hot [StateFlow] the UI collects.
 */
interface ConnectionClient {
    /** The live connection state the UI observes. */
    val state: StateFlow<GlassesState>

    /** The latest simulator hint; null until one arrives. */
    val simulatorHint: StateFlow<SimulatorHint?>

    /** Connect to the glasses. */
    suspend fun connect(deviceId: String? = null): ZennelorResult<Unit, ConnectError>

    /** Disconnect from the glasses. */
    suspend fun disconnect()

    /** Disconnect then reconnect. */
    suspend fun reconnect(deviceId: String? = null): ZennelorResult<Unit, ConnectError>
}
