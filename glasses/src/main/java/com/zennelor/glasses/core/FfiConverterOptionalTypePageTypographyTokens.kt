/*
 * Converts a nullable PageTypographyTokens to and from a byte buffer: one flag byte, then the
 * value's own encoding only when the flag is nonzero, so allocationSize and write must agree on
 * that extra byte.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypePageTypographyTokens: FfiConverterRustBuffer<PageTypographyTokens?> {
    override fun read(buf: ByteBuffer): PageTypographyTokens? {
        // Any nonzero flag byte is read as present, though write only ever emits 1.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePageTypographyTokens.read(buf)
    }

    override fun allocationSize(value: PageTypographyTokens?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypePageTypographyTokens.allocationSize(value)
        }
    }

    override fun write(value: PageTypographyTokens?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypePageTypographyTokens.write(value, buf)
        }
    }
}
