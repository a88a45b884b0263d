/*
 * Reports reachability to the core for each device list. It reads and writes lastLinkConnected on
 * the bridge, so the log line appears only when the link changes.
 */
package com.zennelor.glasses.meta

import android.util.Log
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.LinkState
import kotlinx.coroutines.flow.FlowCollector

/** Maps each device-list emission to the first CONNECTED device (or null), and reports it. */
internal class ReachabilityCollector(private val bridge: MetaHardwareBridge) :
    FlowCollector<List<Pair<DeviceIdentifier, Device>>> {
    override suspend fun emit(pairs: List<Pair<DeviceIdentifier, Device>>) {
        val connected = pairs.firstOrNull { (_, d) -> d.linkState == LinkState.CONNECTED }
        val info = connected?.let { (id, d) -> bridge.deviceInfoOf(id, d) }
        val isConnected = info != null
        // Comparing against the stored flag logs once per change: two CONNECTED lists in a row
        // produce one log line.
        if (isConnected != bridge.lastLinkConnected) {
            bridge.lastLinkConnected = isConnected
            Log.i("Zennelor", if (isConnected) "link: CONNECTED" else "link: DISCONNECTED \u2192 looking for glasses")
        }
        // This runs on every emission, even an unchanged one, so the core may receive the same
        // report repeatedly.
        bridge.core?.onDeviceReachabilityChanged(info)
    }
}
