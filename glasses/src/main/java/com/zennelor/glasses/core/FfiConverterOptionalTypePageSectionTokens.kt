/*
 * Handles PageSectionTokens? across the buffer boundary by prefixing a presence byte; only a
 * nonzero byte tells read to call FfiConverterTypePageSectionTokens for the value.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypePageSectionTokens: FfiConverterRustBuffer<PageSectionTokens?> {
    override fun read(buf: ByteBuffer): PageSectionTokens? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePageSectionTokens.read(buf)
    }

    override fun allocationSize(value: PageSectionTokens?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypePageSectionTokens.allocationSize(value)
        }
    }

    override fun write(value: PageSectionTokens?, buf: ByteBuffer) {
        if (value == null) {
            // Writing 0 with no payload keeps the bytes in line with allocationSize's count of 1
            // for null.
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypePageSectionTokens.write(value, buf)
        }
    }
}
