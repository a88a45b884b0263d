/*
 * Maps SttAuthOutcome to a 4-byte Int of ordinal plus one, so the first constant is written as 1.
 * Reordering the constants therefore changes every wire value.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeSttAuthOutcome : FfiConverterRustBuffer<SttAuthOutcome> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 0 gives index -1, which fails and is rethrown as RuntimeException.
        SttAuthOutcome.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: SttAuthOutcome) = 4UL

    override fun write(value: SttAuthOutcome, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
