/*
 * Stores the compaction policy as a 4-byte integer equal to its ordinal plus one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeRealtimeCompactionPolicy: FfiConverterRustBuffer<RealtimeCompactionPolicy> {
    override fun read(buf: ByteBuffer) = try {
        // Reading 0, a negative number or an out-of-range value fails the index and is rethrown.
        RealtimeCompactionPolicy.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: RealtimeCompactionPolicy) = 4UL

    override fun write(value: RealtimeCompactionPolicy, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
