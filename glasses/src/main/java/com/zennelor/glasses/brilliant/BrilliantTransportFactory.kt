package com.zennelor.glasses.brilliant

import android.content.Context
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.ZennelorConfig
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.GlassesVendor
import com.zennelor.glasses.core.TransportChosen
import com.zennelor.glasses.core.VendorTransports

/**
 * Vendor factory for Brilliant Labs Halo over BLE (see [BrilliantTransport]).
 * Eligible only when an application context is available and [isBonded]
 * reports a bonded device.
 *
 * [chosen] is [TransportChosen.BRILLIANT_BLE].
 */
class BrilliantTransportFactory(
    private val isBonded: (Context) -> Boolean = AndroidBleBridge::hasBondedDevice,
) : VendorTransports.Factory {

    /**
     * Registry key for this factory, taken from the vendor's wire id.
     */
    override val vendorId: String = GlassesVendor.BRILLIANT.wireId

    override val chosen = TransportChosen.BRILLIANT_BLE

    /**
     * Returns null when there is no application context or no bonded device; otherwise every call
     * builds a fresh bridge and transport.
     */
    override fun createIfEligible(
        config: ZennelorConfig,
        eventLogger: EventLogger,
    ): GlassesTransport? {
        // Without an application Context there is no BLE path.
        val context = config.applicationContext ?: return null
        // Not bonded → this vendor isn't in play.
        if (!isBonded(context)) return null
        // Hand BrilliantTransport the application context so the bridge
        // never holds on to a shorter-lived one.
        return BrilliantTransport(AndroidBleBridge(context.applicationContext))
    }
}
