/*
 * Wraps FfiConverterTypePageColorTokens to carry a possibly absent PageColorTokens: every encoding
 * starts with a tag byte, 0 for null, or 1 followed by the inner encoding.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypePageColorTokens: FfiConverterRustBuffer<PageColorTokens?> {
    override fun read(buf: ByteBuffer): PageColorTokens? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePageColorTokens.read(buf)
    }

    override fun allocationSize(value: PageColorTokens?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // For example, a value whose inner size is 20 needs 21 bytes here.
            return 1UL + FfiConverterTypePageColorTokens.allocationSize(value)
        }
    }

    override fun write(value: PageColorTokens?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypePageColorTokens.write(value, buf)
        }
    }
}
