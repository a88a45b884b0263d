/*
 * Turns a set of device ids into one stream of (id, device) lists. Each id is looked up in
 * Wearables.devicesMetadata, and each device from that flow is paired with its id.
 */
package com.zennelor.glasses.meta

import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Combines the metadata flows of the given ids into one list of (id, device) pairs and emits it. */
internal class DeviceLinkTransform {
    suspend fun transform(
        collector: FlowCollector<List<Pair<DeviceIdentifier, Device>>>,
        ids: Set<DeviceIdentifier>,
    ) {
        // Ids without an entry in devicesMetadata are skipped, so the list can be shorter than
        // ids.
        val flows = ids.mapNotNull { id -> Wearables.devicesMetadata[id]?.map { device -> id to device } }
        val flow: Flow<List<Pair<DeviceIdentifier, Device>>> =
            if (flows.isEmpty()) {
                // With no usable ids, the collector still receives a single empty list.
                flowOf(emptyList())
            } else {
                // combine emits only after every flow has emitted once, then emits again on each
                // change, with the list kept in id order.
                combine(flows) { it.toList() }
            }
        // emitAll suspends until the chosen flow completes.
        collector.emitAll(flow)
    }
}
