/*
 * Maps BrilliantDevice constants to 4-byte integers numbered from one, and back.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeBrilliantDevice: FfiConverterRustBuffer<BrilliantDevice> {
    override fun read(buf: ByteBuffer) = try {
        // Subtracting one turns the wire value into an array index, and out-of-range values become
        // a RuntimeException.
        BrilliantDevice.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: BrilliantDevice) = 4UL

    override fun write(value: BrilliantDevice, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
