/*
 * Encodes a nullable Float as a presence byte, then the four-byte Float only when it is non-null;
 * read treats any nonzero tag as present.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalFloat : FfiConverterRustBuffer<Float?> {
    override fun read(buf: ByteBuffer): Float? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterFloat.read(buf)
    }

    /**
     * A present value takes 1 + 4 = 5 bytes and null takes 1.
     */
    override fun allocationSize(value: Float?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterFloat.allocationSize(value)

    override fun write(value: Float?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterFloat.write(value, buf)
        }
    }
}
