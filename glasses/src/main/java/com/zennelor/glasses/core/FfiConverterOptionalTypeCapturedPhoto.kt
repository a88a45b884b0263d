/*
 * Handles a nullable CapturedPhoto by writing 0 for null, or 1 followed by the
 * FfiConverterTypeCapturedPhoto bytes, and reads the same layout back.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeCapturedPhoto: FfiConverterRustBuffer<CapturedPhoto?> {
    override fun read(buf: ByteBuffer): CapturedPhoto? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeCapturedPhoto.read(buf)
    }

    override fun allocationSize(value: CapturedPhoto?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeCapturedPhoto.allocationSize(value)
        }
    }

    override fun write(value: CapturedPhoto?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // The tag must come before the payload because read consumes it first to decide
            // whether to parse any further.
            buf.put(1)
            FfiConverterTypeCapturedPhoto.write(value, buf)
        }
    }
}
