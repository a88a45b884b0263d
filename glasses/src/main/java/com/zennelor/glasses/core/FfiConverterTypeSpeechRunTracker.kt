/*
 * Passes SpeechRunTracker objects as raw native pointers. lower clones the object's pointer, and
 * lift wraps a pointer in a new SpeechRunTracker. read and write move that pointer through the
 * buffer as an 8-byte long.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeSpeechRunTracker : FfiConverter<SpeechRunTracker, Pointer> {
    override fun lower(value: SpeechRunTracker): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): SpeechRunTracker = SpeechRunTracker(value)

    override fun read(buf: ByteBuffer): SpeechRunTracker {
        // Pointers are read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: SpeechRunTracker) = 8UL

    override fun write(value: SpeechRunTracker, buf: ByteBuffer) {
        // Pointers are written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
