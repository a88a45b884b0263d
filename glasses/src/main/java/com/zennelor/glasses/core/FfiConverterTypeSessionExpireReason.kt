/*
 * Encodes SessionExpireReason as a 4-byte int holding its ordinal plus one, so reordering the
 * enum's constants changes every encoded value.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeSessionExpireReason: FfiConverterRustBuffer<SessionExpireReason> {
    override fun read(buf: ByteBuffer) = try {
        SessionExpireReason.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: SessionExpireReason) = 4UL

    override fun write(value: SessionExpireReason, buf: ByteBuffer) {
        // Adding 1 keeps 0 out of the valid range, matching the minus one in read.
        buf.putInt(value.ordinal + 1)
    }
}
