/*
 * Encodes VideoFormat as a 4-byte integer equal to its ordinal plus one, so reordering the enum
 * constants changes the numbers in the buffer. read throws on out-of-range values.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeVideoFormat: FfiConverterRustBuffer<VideoFormat> {
    override fun read(buf: ByteBuffer) = try {
        VideoFormat.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: VideoFormat) = 4UL

    override fun write(value: VideoFormat, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
