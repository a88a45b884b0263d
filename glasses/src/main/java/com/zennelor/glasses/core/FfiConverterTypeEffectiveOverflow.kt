/*
 * Serializes EffectiveOverflow as a 4-byte integer holding its ordinal plus one, which read maps
 * back to a constant.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeEffectiveOverflow: FfiConverterRustBuffer<EffectiveOverflow> {
    override fun read(buf: ByteBuffer): EffectiveOverflow {
        return try {
            // An incoming 1 selects the first constant; 0 or any value past the last constant
            // raises IndexOutOfBoundsException, which is rethrown as RuntimeException.
            EffectiveOverflow.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: EffectiveOverflow) = 4UL

    override fun write(value: EffectiveOverflow, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
