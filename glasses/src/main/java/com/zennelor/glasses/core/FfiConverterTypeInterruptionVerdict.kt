/*
 * Encodes InterruptionVerdict as a 4-byte int holding its ordinal plus one, and reading reverses
 * this.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeInterruptionVerdict: FfiConverterRustBuffer<InterruptionVerdict> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 0, or one above the number of constants, falls outside values() and is rethrown
        // below.
        InterruptionVerdict.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: InterruptionVerdict) = 4UL

    override fun write(value: InterruptionVerdict, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
