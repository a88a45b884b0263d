/*
 * Reads and writes CameraStreamState as a 4-byte int holding ordinal plus one, and decoding
 * subtracts one to index values(), so the two steps must stay paired.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeCameraStreamState : FfiConverterRustBuffer<CameraStreamState> {
    override fun read(buf: ByteBuffer) =
        try {
            CameraStreamState.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: CameraStreamState) = 4UL

    override fun write(value: CameraStreamState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
