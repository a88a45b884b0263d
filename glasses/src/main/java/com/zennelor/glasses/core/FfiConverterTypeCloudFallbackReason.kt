/*
 * Stores a CloudFallbackReason as a 4-byte Int equal to its ordinal plus one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeCloudFallbackReason: FfiConverterRustBuffer<CloudFallbackReason> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 gives the first constant; 0 or anything past the last becomes a
        // RuntimeException.
        CloudFallbackReason.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CloudFallbackReason) = 4UL

    override fun write(value: CloudFallbackReason, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
