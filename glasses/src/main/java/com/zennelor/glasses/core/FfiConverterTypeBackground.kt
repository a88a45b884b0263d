/*
 * Moves Background enum constants through the buffer as 4-byte integers numbered from one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeBackground: FfiConverterRustBuffer<Background> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 maps to the first constant, and 0 or an overly large value fails indexing.
        Background.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: Background) = 4UL

    override fun write(value: Background, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
