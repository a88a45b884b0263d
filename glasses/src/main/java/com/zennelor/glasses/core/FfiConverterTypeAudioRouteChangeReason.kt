/*
 * Stores an AudioRouteChangeReason as a 4-byte Int equal to its ordinal plus one, so the third
 * constant is sent as 3.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeAudioRouteChangeReason : FfiConverterRustBuffer<AudioRouteChangeReason> {
    /**
     * Any Int outside 1 to the constant count fails the lookup and is rethrown as a
     * RuntimeException.
     */
    override fun read(buf: ByteBuffer) = try {
        AudioRouteChangeReason.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: AudioRouteChangeReason) = 4UL

    override fun write(value: AudioRouteChangeReason, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
