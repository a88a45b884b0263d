/*
 * Stores a Codec as a 4-byte Int: its ordinal plus one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeCodec: FfiConverterRustBuffer<Codec> {
    override fun read(buf: ByteBuffer) = try {
        Codec.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: Codec) = 4UL

    override fun write(value: Codec, buf: ByteBuffer) {
        // Reordering Codec constants changes these wire numbers.
        buf.putInt(value.ordinal + 1)
    }
}
