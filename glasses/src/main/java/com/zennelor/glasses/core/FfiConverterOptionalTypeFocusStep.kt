/*
 * Converts FocusStep? to and from a buffer as one tag byte, then, only when the tag is nonzero,
 * the encoding from FfiConverterTypeFocusStep.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeFocusStep: FfiConverterRustBuffer<FocusStep?> {
    override fun read(buf: ByteBuffer): FocusStep? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFocusStep.read(buf)
    }

    override fun allocationSize(value: FocusStep?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeFocusStep.allocationSize(value)
        }
    }

    override fun write(value: FocusStep?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // The tag must come before the payload, since read consumes it first to decide whether
            // anything follows.
            buf.put(1)
            FfiConverterTypeFocusStep.write(value, buf)
        }
    }
}
