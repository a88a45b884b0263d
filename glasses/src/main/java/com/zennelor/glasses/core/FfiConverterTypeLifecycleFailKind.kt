/*
 * Encodes LifecycleFailKind as a 4-byte int of its ordinal plus one, so it always takes 4 bytes
 * inside a Fail decision.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeLifecycleFailKind: FfiConverterRustBuffer<LifecycleFailKind> {
    override fun read(buf: ByteBuffer) = try {
        // Tags outside 1 to the number of constants fail this lookup.
        LifecycleFailKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: LifecycleFailKind) = 4UL

    override fun write(value: LifecycleFailKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
