/*
 * Passes VoiceCore objects by native pointer. lower hands out a cloned pointer, lift wraps a
 * pointer in a new VoiceCore, and read and write store the pointer as an 8-byte long.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeVoiceCore: FfiConverter<VoiceCore, Pointer> {
    override fun lower(value: VoiceCore) = value.uniffiClonePointer()

    override fun lift(value: Pointer) = VoiceCore(value)

    override fun read(buf: ByteBuffer): VoiceCore {
        // Pointers are serialized as 8-byte values.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: VoiceCore) = 8UL

    override fun write(value: VoiceCore, buf: ByteBuffer) {
        // Pointers are serialized as 8-byte values.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
