/*
 * Maps a nullable DeviceInfo to a tag byte plus an optional FfiConverterTypeDeviceInfo payload,
 * and back again.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeDeviceInfo: FfiConverterRustBuffer<DeviceInfo?> {
    override fun read(buf: ByteBuffer): DeviceInfo? {
        // Any nonzero tag is treated as present and handed to the DeviceInfo reader.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDeviceInfo.read(buf)
    }

    override fun allocationSize(value: DeviceInfo?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // One byte for the tag plus the inner size.
            return 1UL + FfiConverterTypeDeviceInfo.allocationSize(value)
        }
    }

    override fun write(value: DeviceInfo?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeDeviceInfo.write(value, buf)
        }
    }
}
