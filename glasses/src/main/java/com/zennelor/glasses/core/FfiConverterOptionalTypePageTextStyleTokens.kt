/*
 * Gives PageTextStyleTokens? a wire form of one presence byte followed, when the value is
 * non-null, by the bytes FfiConverterTypePageTextStyleTokens writes and later reads back.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypePageTextStyleTokens: FfiConverterRustBuffer<PageTextStyleTokens?> {
    override fun read(buf: ByteBuffer): PageTextStyleTokens? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePageTextStyleTokens.read(buf)
    }

    override fun allocationSize(value: PageTextStyleTokens?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // This total must equal what write emits, the tag plus the inner encoding.
            return 1UL + FfiConverterTypePageTextStyleTokens.allocationSize(value)
        }
    }

    override fun write(value: PageTextStyleTokens?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypePageTextStyleTokens.write(value, buf)
        }
    }
}
