/*
 * Converts ZennelorEnvironment constants to and from a 4-byte Int holding the ordinal plus one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeZennelorEnvironment : FfiConverterRustBuffer<ZennelorEnvironment> {
    override fun read(buf: ByteBuffer) =
        try {
            ZennelorEnvironment.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    /**
     * The size is always 4 bytes, whatever the constant, because write puts exactly one Int.
     */
    override fun allocationSize(value: ZennelorEnvironment) = 4UL

    override fun write(value: ZennelorEnvironment, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
