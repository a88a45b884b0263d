/*
 * Encodes ButtonStyle as a 4-byte int equal to ordinal plus one, so the first constant is written
 * as 1 and read back from index 0.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeButtonStyle : FfiConverterRustBuffer<ButtonStyle> {
    override fun read(buf: ByteBuffer) =
        try {
            ButtonStyle.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: ButtonStyle) = 4UL

    override fun write(value: ButtonStyle, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
