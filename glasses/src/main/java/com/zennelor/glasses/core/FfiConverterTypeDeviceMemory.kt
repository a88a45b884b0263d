/*
 * Encodes DeviceMemory as two unsigned longs, classBudgetMb followed by availableNowMb. The read,
 * allocationSize and write methods all keep this order, so the two values cannot swap places on
 * the way back.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeDeviceMemory: FfiConverterRustBuffer<DeviceMemory> {
    override fun read(buf: ByteBuffer): DeviceMemory {
        return DeviceMemory(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: DeviceMemory) = (
            FfiConverterULong.allocationSize(value.`classBudgetMb`)
            + FfiConverterULong.allocationSize(value.`availableNowMb`)
    )

    override fun write(value: DeviceMemory, buf: ByteBuffer) {
        FfiConverterULong.write(value.`classBudgetMb`, buf)
        FfiConverterULong.write(value.`availableNowMb`, buf)
    }
}
