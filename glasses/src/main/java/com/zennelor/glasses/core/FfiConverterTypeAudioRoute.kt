/*
 * Stores an AudioRoute as a 4-byte Int equal to its ordinal plus one, and read subtracts one to
 * index values().
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeAudioRoute : FfiConverterRustBuffer<AudioRoute> {
    override fun read(buf: ByteBuffer) = try {
        AudioRoute.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: AudioRoute) = 4UL

    override fun write(value: AudioRoute, buf: ByteBuffer) {
        // Reordering the AudioRoute constants changes these numbers.
        buf.putInt(value.ordinal + 1)
    }
}
