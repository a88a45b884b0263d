/*
 * Adapts a device flow into identifier-device pairs by tagging every emission with the one
 * identifier given at construction.
 */
package com.zennelor.glasses.meta

import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Pairs every [Device] emitted upstream with the [DeviceIdentifier] it was observed for.
 */
class ReachabilityMapFlow(
    private val upstream: Flow<Device>,
    private val identifier: DeviceIdentifier,
) : Flow<Pair<DeviceIdentifier, Device>> {
    override suspend fun collect(collector: FlowCollector<Pair<DeviceIdentifier, Device>>) {
        // Each collection collects upstream afresh, and emit suspends until the downstream
        // collector has handled the pair, so no values are buffered.
        upstream.collect { value ->
            collector.emit(identifier to value)
        }
    }
}
