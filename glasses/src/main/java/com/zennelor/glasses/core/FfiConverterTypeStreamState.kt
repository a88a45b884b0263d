/*
 * Encodes StreamState as a 4-byte Int equal to ordinal plus one. read subtracts one, so a stored 0
 * or an out-of-range value throws RuntimeException.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeStreamState : FfiConverterRustBuffer<StreamState> {
    override fun read(buf: ByteBuffer) = try {
        StreamState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: StreamState) = 4UL

    override fun write(value: StreamState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
