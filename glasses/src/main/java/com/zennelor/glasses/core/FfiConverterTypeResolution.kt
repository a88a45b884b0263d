/*
 * Encodes Resolution as a 4-byte int equal to its ordinal plus one, so the first constant is
 * written as 1.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeResolution: FfiConverterRustBuffer<Resolution> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 0 maps to index -1 and, like any tag past the last constant, is caught below.
        Resolution.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: Resolution) = 4UL

    override fun write(value: Resolution, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
