/*
 * Converts FocusStep constants to and from a 4-byte Int in a ByteBuffer.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeFocusStep : FfiConverterRustBuffer<FocusStep> {
    override fun read(buf: ByteBuffer) =
        try {
            FocusStep.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: FocusStep) = 4UL

    override fun write(value: FocusStep, buf: ByteBuffer) {
        // The first constant has ordinal 0 and is written as 1; read subtracts one to restore it.
        buf.putInt(value.ordinal + 1)
    }
}
