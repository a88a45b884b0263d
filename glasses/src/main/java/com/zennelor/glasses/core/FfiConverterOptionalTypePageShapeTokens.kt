/*
 * Encodes an optional PageShapeTokens as a 0 byte for null, or a 1 byte plus
 * FfiConverterTypePageShapeTokens output, with sizing, writing and reading following the same
 * tag-then-payload order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypePageShapeTokens: FfiConverterRustBuffer<PageShapeTokens?> {
    override fun read(buf: ByteBuffer): PageShapeTokens? {
        // Tag 0 yields null without reading any further bytes from buf.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePageShapeTokens.read(buf)
    }

    override fun allocationSize(value: PageShapeTokens?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypePageShapeTokens.allocationSize(value)
        }
    }

    override fun write(value: PageShapeTokens?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypePageShapeTokens.write(value, buf)
        }
    }
}
