/*
 * Serializes a DeviceCapabilitySet as four booleans in a fixed order: camera, microphone, speaker,
 * display. The read, allocationSize and write methods must all keep this order, or the values will
 * not round-trip.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeDeviceCapabilitySet: FfiConverterRustBuffer<DeviceCapabilitySet> {
    override fun read(buf: ByteBuffer): DeviceCapabilitySet {
        // The arguments are read by position, so this relies on the constructor taking the four
        // flags in the same order that write emits them.
        return DeviceCapabilitySet(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: DeviceCapabilitySet) = (
            FfiConverterBoolean.allocationSize(value.`camera`)
            + FfiConverterBoolean.allocationSize(value.`microphone`)
            + FfiConverterBoolean.allocationSize(value.`speaker`)
            + FfiConverterBoolean.allocationSize(value.`display`)
    )

    override fun write(value: DeviceCapabilitySet, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.`camera`, buf)
        FfiConverterBoolean.write(value.`microphone`, buf)
        FfiConverterBoolean.write(value.`speaker`, buf)
        FfiConverterBoolean.write(value.`display`, buf)
    }
}
