/*
 * Writes TextStyle as ordinal plus one in a 4-byte Int and reads it back by subtracting one. A
 * stored 0 indexes -1 and raises RuntimeException.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeTextStyle : FfiConverterRustBuffer<TextStyle> {
    override fun read(buf: ByteBuffer) = try {
        TextStyle.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: TextStyle) = 4UL

    override fun write(value: TextStyle, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
