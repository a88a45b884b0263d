/*
 * Converts EnvironmentClassification to and from a ByteBuffer as a 4-byte integer equal to the
 * ordinal plus one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeEnvironmentClassification: FfiConverterRustBuffer<EnvironmentClassification> {
    override fun read(buf: ByteBuffer): EnvironmentClassification {
        return try {
            // Subtracting one undoes write's offset, so 1 maps to index 0; a value of 0 or above
            // the constant count throws RuntimeException.
            EnvironmentClassification.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: EnvironmentClassification) = 4UL

    override fun write(value: EnvironmentClassification, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
