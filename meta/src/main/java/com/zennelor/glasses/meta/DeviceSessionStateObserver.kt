/*
 * Forwards every state the DAT device session reports to the core, translating each session state
 * into the DeviceState of the same name. observe suspends for as long as session.state is being
 * collected, so it needs its own coroutine.
 */
package com.zennelor.glasses.meta

import android.util.Log
import com.zennelor.glasses.core.DeviceState
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState

internal class DeviceSessionStateObserver(
    private val session: DeviceSession,
    private val bridge: MetaHardwareBridge,
) {
    suspend fun observe(): Unit = session.state.collect {
        Log.i("Zennelor", "device session state: $it")
        val mapped = when (it) {
            DeviceSessionState.IDLE -> DeviceState.IDLE
            DeviceSessionState.STARTING -> DeviceState.STARTING
            DeviceSessionState.STARTED -> DeviceState.STARTED
            DeviceSessionState.PAUSED -> DeviceState.PAUSED
            DeviceSessionState.STOPPING -> DeviceState.STOPPING
            DeviceSessionState.STOPPED -> DeviceState.STOPPED
        }
        // When bridge.core is null, the state is logged but never delivered.
        bridge.core?.onDeviceStateChanged(mapped)
    }
}
