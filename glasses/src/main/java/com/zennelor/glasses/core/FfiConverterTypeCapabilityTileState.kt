/*
 * Encodes CapabilityTileState as a 4-byte int of ordinal plus one, so the third constant in
 * declaration order is written as 3 and read back from index 2.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeCapabilityTileState : FfiConverterRustBuffer<CapabilityTileState> {
    override fun read(buf: ByteBuffer) =
        try {
            CapabilityTileState.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: CapabilityTileState) = 4UL

    override fun write(value: CapabilityTileState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
