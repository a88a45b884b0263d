/*
 * Encodes an AssistantLifecycleState as a four-byte tag equal to its declaration position plus
 * one, and maps the tag back through values().
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeAssistantLifecycleState : FfiConverterRustBuffer<AssistantLifecycleState> {
    override fun read(buf: ByteBuffer) = try {
        AssistantLifecycleState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        // Tag 0, or any tag past the last constant, falls outside the array and ends up here.
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: AssistantLifecycleState) = 4UL

    override fun write(value: AssistantLifecycleState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
