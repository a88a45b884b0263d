/*
 * Encodes LifecycleOp as a 4-byte int of its ordinal plus one, so reordering the enum constants
 * changes the numbers sent.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeLifecycleOp: FfiConverterRustBuffer<LifecycleOp> {
    override fun read(buf: ByteBuffer) = try {
        // For example, tag 2 reads back values()[1].
        LifecycleOp.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: LifecycleOp) = 4UL

    override fun write(value: LifecycleOp, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
