/*
 * Encodes an ImageSize as a 4-byte int that is its ordinal plus one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeImageSize: FfiConverterRustBuffer<ImageSize> {
    override fun read(buf: ByteBuffer) = try {
        // Subtracting one undoes write's offset, so a tag of 0 or above the constant count raises
        // RuntimeException.
        ImageSize.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ImageSize) = 4UL

    override fun write(value: ImageSize, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
