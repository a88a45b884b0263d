package com.zennelor.glasses.core

import com.sun.jna.Pointer

import java.nio.ByteBuffer

/**
 * The registry crosses as an opaque native handle rather than as serialized fields.
 */
public object FfiConverterTypeHostedMediaRegistry: FfiConverter<HostedMediaRegistry, Pointer> {
    override fun lower(value: HostedMediaRegistry): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): HostedMediaRegistry {
        return HostedMediaRegistry(value)
    }

    override fun read(buf: ByteBuffer): HostedMediaRegistry {
        // The handle is stored as a raw address and wrapped in a `Pointer`.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * The handle always takes 8 bytes, matching the getLong in read and the putLong in write.
     */
    override fun allocationSize(value: HostedMediaRegistry) = 8UL

    override fun write(value: HostedMediaRegistry, buf: ByteBuffer) {
        // The handle is stored as the raw address of its `Pointer`.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
