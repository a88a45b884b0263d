/*
 * Uses the same 1-based ordinal scheme for CornerRadius: write puts ordinal + 1, read indexes
 * values() with the int minus one, and bad indices become a RuntimeException.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeCornerRadius: FfiConverterRustBuffer<CornerRadius> {
    override fun read(buf: ByteBuffer) = try {
        CornerRadius.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CornerRadius) = 4UL

    override fun write(value: CornerRadius, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
