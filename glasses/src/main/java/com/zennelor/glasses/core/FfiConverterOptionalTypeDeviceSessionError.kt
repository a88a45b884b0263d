/*
 * Encodes a nullable DeviceSessionError as a one-byte presence tag, 0 for null and 1 otherwise,
 * followed by the bytes FfiConverterTypeDeviceSessionError produces; read, allocationSize and
 * write must agree on this layout.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeDeviceSessionError: FfiConverterRustBuffer<DeviceSessionError?> {
    override fun read(buf: ByteBuffer): DeviceSessionError? {
        // Any nonzero tag counts as present, not only 1.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDeviceSessionError.read(buf)
    }

    override fun allocationSize(value: DeviceSessionError?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeDeviceSessionError.allocationSize(value)
        }
    }

    override fun write(value: DeviceSessionError?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeDeviceSessionError.write(value, buf)
        }
    }
}
