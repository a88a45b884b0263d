/*
 * Encodes each Overflow constant as an Int of its ordinal plus one, so ordinal 0 is written as 1.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeOverflow: FfiConverterRustBuffer<Overflow> {
    override fun read(buf: ByteBuffer) = try {
        // Reading 0 indexes -1 and becomes a RuntimeException.
        Overflow.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: Overflow) = 4UL

    override fun write(value: Overflow, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
