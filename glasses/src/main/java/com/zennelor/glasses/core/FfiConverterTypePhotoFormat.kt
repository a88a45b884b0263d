/*
 * Stores a PhotoFormat as a 4-byte int of its ordinal plus one, and read inverts that.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypePhotoFormat: FfiConverterRustBuffer<PhotoFormat> {
    override fun read(buf: ByteBuffer) = try {
        // Tags below 1 or above the constant count throw here.
        PhotoFormat.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: PhotoFormat) = 4UL

    override fun write(value: PhotoFormat, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
