/*
 * Passes EndpointDecider objects across the foreign interface as JNA pointers, either directly
 * through lower and lift or embedded in a ByteBuffer as an 8-byte address.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

internal object FfiConverterTypeEndpointDecider: FfiConverter<EndpointDecider, Pointer> {
    /**
     * write reuses this, so an object written into a buffer goes through the same
     * uniffiClonePointer call as one passed directly.
     */
    override fun lower(value: EndpointDecider): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): EndpointDecider = EndpointDecider(value)

    override fun read(buf: ByteBuffer): EndpointDecider {
        // Pointers are stored as 8-byte values.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: EndpointDecider) = 8UL

    override fun write(value: EndpointDecider, buf: ByteBuffer) {
        // Pointers are stored as 8-byte values.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
