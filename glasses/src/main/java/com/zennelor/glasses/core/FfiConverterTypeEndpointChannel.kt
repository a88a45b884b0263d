/*
 * Maps EndpointChannel to and from a 4-byte integer in a ByteBuffer, offset by one from the
 * constant's ordinal.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeEndpointChannel: FfiConverterRustBuffer<EndpointChannel> {
    override fun read(buf: ByteBuffer): EndpointChannel {
        return try {
            EndpointChannel.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    /**
     * Fixed at 4 bytes, matching the single putInt in write regardless of which constant is
     * passed.
     */
    override fun allocationSize(value: EndpointChannel) = 4UL

    override fun write(value: EndpointChannel, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
