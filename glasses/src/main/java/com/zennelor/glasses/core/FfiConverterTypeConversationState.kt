/*
 * Stores a ConversationState as a 4-byte int equal to its ordinal plus one, so the first constant
 * is 1 and reordering the constants changes their encoded values.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeConversationState: FfiConverterRustBuffer<ConversationState> {
    override fun read(buf: ByteBuffer) = try {
        ConversationState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ConversationState) = 4UL

    override fun write(value: ConversationState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
