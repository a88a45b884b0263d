/*
 * Carries DeviceState across the buffer as a 4-byte int equal to its ordinal plus one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeDeviceState: FfiConverterRustBuffer<DeviceState> {
    override fun read(buf: ByteBuffer) = try {
        // Reading 0 gives index -1, which also throws IndexOutOfBoundsException and is reported as
        // invalid.
        DeviceState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: DeviceState) = 4UL

    override fun write(value: DeviceState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
