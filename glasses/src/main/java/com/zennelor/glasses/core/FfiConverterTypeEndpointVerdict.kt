/*
 * Encodes EndpointVerdict as a 4-byte one-based integer and decodes it back by indexing values().
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeEndpointVerdict: FfiConverterRustBuffer<EndpointVerdict> {
    override fun read(buf: ByteBuffer): EndpointVerdict {
        return try {
            // For example, reading 2 returns the second declared constant; an out-of-range value
            // surfaces as RuntimeException wrapping the index error.
            EndpointVerdict.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: EndpointVerdict) = 4UL

    override fun write(value: EndpointVerdict, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
