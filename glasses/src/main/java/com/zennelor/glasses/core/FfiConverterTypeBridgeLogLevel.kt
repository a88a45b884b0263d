/*
 * Encodes BridgeLogLevel constants as 4-byte integers equal to ordinal plus one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeLogLevel: FfiConverterRustBuffer<BridgeLogLevel> {
    override fun read(buf: ByteBuffer) = try {
        // Reading 1 yields the first level, while 0 or an unknown number throws a
        // RuntimeException.
        BridgeLogLevel.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: BridgeLogLevel) = 4UL

    override fun write(value: BridgeLogLevel, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
