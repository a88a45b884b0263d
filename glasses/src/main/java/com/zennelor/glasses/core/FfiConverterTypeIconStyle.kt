/*
 * Encodes an IconStyle as a 4-byte int equal to its ordinal plus one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeIconStyle: FfiConverterRustBuffer<IconStyle> {
    override fun read(buf: ByteBuffer) = try {
        // Tag 1 maps to the first constant; a tag of 0 gives index -1, which raises
        // RuntimeException like any out-of-range tag.
        IconStyle.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: IconStyle) = 4UL

    override fun write(value: IconStyle, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
