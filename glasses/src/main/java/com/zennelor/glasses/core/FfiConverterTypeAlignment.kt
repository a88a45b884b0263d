/*
 * Writes an Alignment as its ordinal plus one in four bytes and reads it back by index; tags
 * outside 1 to the constant count throw RuntimeException.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeAlignment : FfiConverterRustBuffer<Alignment> {
    override fun read(buf: ByteBuffer) = try {
        Alignment.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: Alignment) = 4UL

    override fun write(value: Alignment, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
