/*
 * Encodes TransportSelectionSource as a 4-byte integer equal to its ordinal plus one, so the first
 * constant is 1. read subtracts one and throws on any out-of-range value, including 0.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeTransportSelectionSource: FfiConverterRustBuffer<TransportSelectionSource> {
    override fun read(buf: ByteBuffer) = try {
        TransportSelectionSource.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: TransportSelectionSource) = 4UL

    override fun write(value: TransportSelectionSource, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
