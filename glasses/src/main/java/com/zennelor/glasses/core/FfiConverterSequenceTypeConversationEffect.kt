/*
 * Converts lists of conversation effects to and from a buffer as an Int count followed by the
 * elements back to back, so read, write and allocationSize must keep the same layout.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeConversationEffect: FfiConverterRustBuffer<List<ConversationEffect>> {
    override fun read(buf: ByteBuffer): List<ConversationEffect> {
        val len = buf.getInt()
        // Elements are read in index order, and each call moves the buffer position past that
        // effect's bytes.
        return List<ConversationEffect>(len) {
            FfiConverterTypeConversationEffect.read(buf)
        }
    }

    override fun allocationSize(value: List<ConversationEffect>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeConversationEffect.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ConversationEffect>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeConversationEffect.write(it, buf)
        }
    }
}
