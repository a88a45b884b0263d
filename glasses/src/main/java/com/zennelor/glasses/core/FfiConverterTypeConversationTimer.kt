/*
 * Encodes a ConversationTimer as its ordinal plus one in a 4-byte int. read subtracts one again,
 * so a stored 0 or a value past the last constant throws.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeConversationTimer: FfiConverterRustBuffer<ConversationTimer> {
    override fun read(buf: ByteBuffer) = try {
        ConversationTimer.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ConversationTimer) = 4UL

    override fun write(value: ConversationTimer, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
