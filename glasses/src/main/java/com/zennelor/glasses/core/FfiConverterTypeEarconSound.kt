/*
 * Serializes EarconSound as a 4-byte integer in a ByteBuffer, and write and read must agree on the
 * one-based mapping.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeEarconSound: FfiConverterRustBuffer<EarconSound> {
    override fun read(buf: ByteBuffer): EarconSound {
        return try {
            // Wire values start at 1, so reading 1 yields the first constant; 0 or a too-large
            // value throws, rewrapped as RuntimeException.
            EarconSound.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: EarconSound) = 4UL

    override fun write(value: EarconSound, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
