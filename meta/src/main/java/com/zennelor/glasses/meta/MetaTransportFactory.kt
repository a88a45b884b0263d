/*
 * Offers the real Meta transport under the Meta vendor id. createIfEligible returns a
 * RealMetaTransport when eligible and null otherwise.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.ZennelorConfig
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.GlassesVendor
import com.zennelor.glasses.core.TransportChosen
import com.zennelor.glasses.core.VendorTransports

/// Factory for the REAL Meta transport. Eligible only when a bonded Meta
/// device is found and an application context is available.
class MetaTransportFactory : VendorTransports.Factory {
    override val vendorId: String = GlassesVendor.META.wireId
    override val chosen: TransportChosen = TransportChosen.REAL_META
    override val priority: Int = 0

    override fun createIfEligible(config: ZennelorConfig, eventLogger: EventLogger): GlassesTransport? {
        // A hasBondedMetaDevice callback in the config takes precedence. Only when it is null does
        // ZennelorMeta.hasBondedDevice run, with the possibly null application context.
        val hasDevice = config.hasBondedMetaDevice?.invoke() ?: ZennelorMeta.hasBondedDevice(config.applicationContext)
        if (!hasDevice) return null
        // A null application context also yields null, checked only after the device test passes.
        return RealMetaTransport(
            config.applicationContext ?: return null,
            config.activityProvider,
            eventLogger,
        )
    }
}
