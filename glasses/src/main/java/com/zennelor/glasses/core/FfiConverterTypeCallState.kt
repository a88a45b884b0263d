/*
 * Encodes CallState as a 4-byte int of ordinal plus one, and a stored 0 or any value past the last
 * constant fails the array lookup and is rethrown as RuntimeException.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeCallState : FfiConverterRustBuffer<CallState> {
    override fun read(buf: ByteBuffer) =
        try {
            CallState.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: CallState) = 4UL

    override fun write(value: CallState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
