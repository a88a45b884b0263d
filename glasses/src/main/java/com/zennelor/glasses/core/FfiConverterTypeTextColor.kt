/*
 * Stores TextColor as a 4-byte Int of ordinal plus one, so the second constant becomes 2. read
 * reverses this and wraps index failures in RuntimeException.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeTextColor : FfiConverterRustBuffer<TextColor> {
    override fun read(buf: ByteBuffer) = try {
        TextColor.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: TextColor) = 4UL

    override fun write(value: TextColor, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
