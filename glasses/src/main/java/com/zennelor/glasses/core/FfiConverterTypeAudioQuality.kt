/*
 * Stores an AudioQuality as a 4-byte Int equal to its ordinal plus one, so the first constant is
 * sent as 1.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeAudioQuality : FfiConverterRustBuffer<AudioQuality> {
    override fun read(buf: ByteBuffer) = try {
        // A value of 0, or one above the constant count, indexes out of range and is rethrown as a
        // RuntimeException.
        AudioQuality.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: AudioQuality) = 4UL

    override fun write(value: AudioQuality, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
