/*
 * Converts DeviceType to and from a ByteBuffer as one 4-byte int, the entry's ordinal plus one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeDeviceType : FfiConverterRustBuffer<DeviceType> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 maps to values()[0], while 0 or a value past the last entry fails the
        // index.
        DeviceType.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: DeviceType) = 4UL

    override fun write(value: DeviceType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
