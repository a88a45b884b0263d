/*
 * Encodes an IndicatorRole as a 4-byte int holding its ordinal plus one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeIndicatorRole: FfiConverterRustBuffer<IndicatorRole> {
    override fun read(buf: ByteBuffer) = try {
        // The 1-based tag means the second constant reads from tag 2; 0 or an overlarge tag raises
        // RuntimeException.
        IndicatorRole.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: IndicatorRole) = 4UL

    override fun write(value: IndicatorRole, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
