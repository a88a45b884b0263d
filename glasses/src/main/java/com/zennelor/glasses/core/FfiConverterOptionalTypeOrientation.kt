/*
 * Reads and writes a nullable Orientation behind a one-byte flag, delegating the non-null case to
 * FfiConverterTypeOrientation for both sizing and encoding.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeOrientation: FfiConverterRustBuffer<Orientation?> {
    override fun read(buf: ByteBuffer): Orientation? {
        if (buf.get().toInt() == 0) {
            return null
        }
        // The flag byte was already consumed above, so the buffer sits at the start of the
        // Orientation payload.
        return FfiConverterTypeOrientation.read(buf)
    }

    override fun allocationSize(value: Orientation?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeOrientation.allocationSize(value)
        }
    }

    override fun write(value: Orientation?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeOrientation.write(value, buf)
        }
    }
}
