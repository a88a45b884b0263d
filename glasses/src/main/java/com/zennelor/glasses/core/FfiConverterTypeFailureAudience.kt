/*
 * Converts FailureAudience constants to and from a 4-byte Int in a ByteBuffer.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeFailureAudience : FfiConverterRustBuffer<FailureAudience> {
    override fun read(buf: ByteBuffer) =
        try {
            // Values on the wire are the ordinal plus one, so 0 or a too-large Int indexes out of
            // range and fails.
            FailureAudience.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: FailureAudience) = 4UL

    override fun write(value: FailureAudience, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
