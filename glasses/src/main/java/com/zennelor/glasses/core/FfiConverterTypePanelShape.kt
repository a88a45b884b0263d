/*
 * Maps a PanelShape to a 4-byte int holding its ordinal plus one, and back again.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypePanelShape: FfiConverterRustBuffer<PanelShape> {
    override fun read(buf: ByteBuffer) = try {
        // An int outside 1 to the constant count, for example 0, fails the array lookup.
        PanelShape.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: PanelShape) = 4UL

    override fun write(value: PanelShape, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
