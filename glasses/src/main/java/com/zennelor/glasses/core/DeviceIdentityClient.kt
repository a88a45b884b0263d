package com.zennelor.glasses.core

/**
 * DeviceIdentityClient — thin delegate over the connected transport's type ids.
 */
class DeviceIdentityClient(private val transport: GlassesTransport) {

    /** Device type resolved from the transport's current model id. */
    val type: GlassesDeviceType
        get() = GlassesDeviceType.fromWireId(transport.currentDeviceModelId())

    /** Vendor resolved from the transport's current vendor id. */
    val vendor: GlassesVendor
        get() = GlassesVendor.fromWireId(transport.currentVendorId())
}
