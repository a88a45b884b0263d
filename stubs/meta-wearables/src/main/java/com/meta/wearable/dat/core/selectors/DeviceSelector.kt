// Stand-in for the vendor's wearables SDK (not served): the called members only, written from the callers.
package com.meta.wearable.dat.core.selectors

import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.LinkState

/** Picks the device a session is created for. */
sealed class DeviceSelector {
    internal abstract fun select(devices: Map<DeviceIdentifier, Device>): DeviceIdentifier?
}

/** The first connected device, else the first paired one. */
class AutoDeviceSelector : DeviceSelector() {
    override fun select(devices: Map<DeviceIdentifier, Device>): DeviceIdentifier? =
        devices.entries.firstOrNull { it.value.linkState == LinkState.CONNECTED }?.key ?: devices.keys.firstOrNull()
}

/** Exactly [deviceId], when it is paired. */
class SpecificDeviceSelector(private val deviceId: DeviceIdentifier) : DeviceSelector() {
    override fun select(devices: Map<DeviceIdentifier, Device>): DeviceIdentifier? =
        deviceId.takeIf { it in devices }
}
