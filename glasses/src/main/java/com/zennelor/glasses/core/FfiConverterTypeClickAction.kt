/*
 * Encodes a ClickAction as its ordinal plus one in a four-byte Int, so wire value 1 is the first
 * constant.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeClickAction: FfiConverterRustBuffer<ClickAction> {
    override fun read(buf: ByteBuffer) = try {
        // A wire value of 0 or one past the last constant gives a bad index, which is rethrown as
        // a RuntimeException.
        ClickAction.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ClickAction) = 4UL

    override fun write(value: ClickAction, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
