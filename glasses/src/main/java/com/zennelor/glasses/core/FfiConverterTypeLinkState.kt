/*
 * Encodes LinkState as a 4-byte int of its ordinal plus one, and decodes it by indexing values()
 * with the tag minus one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeLinkState: FfiConverterRustBuffer<LinkState> {
    override fun read(buf: ByteBuffer) = try {
        LinkState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        // Invalid tags surface as a RuntimeException.
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: LinkState) = 4UL

    override fun write(value: LinkState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
