package com.zennelor.glasses.core

import com.sun.jna.Pointer

import java.nio.ByteBuffer

/**
 * The classifier crosses as an opaque native handle, written as a 64-bit raw address.
 */
public object FfiConverterTypeInterruptionClassifier: FfiConverter<InterruptionClassifier, Pointer> {
    override fun lower(value: InterruptionClassifier): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): InterruptionClassifier {
        return InterruptionClassifier(value)
    }

    override fun read(buf: ByteBuffer): InterruptionClassifier {
        // The handle is stored as a raw address and wrapped in a `Pointer`.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * Always 8 bytes, the width of the address that read and write transfer.
     */
    override fun allocationSize(value: InterruptionClassifier) = 8UL

    override fun write(value: InterruptionClassifier, buf: ByteBuffer) {
        // The handle is stored as the raw address of its `Pointer`.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
