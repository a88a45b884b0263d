/*
 * Converts Direction through a ByteBuffer as a 4-byte int set to its ordinal plus one, mirrored in
 * read.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeDirection : FfiConverterRustBuffer<Direction> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 2 maps to values()[1], and an out-of-range value is rethrown as
        // RuntimeException.
        Direction.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: Direction) = 4UL

    override fun write(value: Direction, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
