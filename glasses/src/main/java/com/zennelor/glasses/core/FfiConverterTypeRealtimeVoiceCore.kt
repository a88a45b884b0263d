/*
 * Passes RealtimeVoiceCore objects as raw native pointers. lower hands out a cloned pointer, lift
 * wraps a pointer in a new RealtimeVoiceCore, and read and write move that pointer through a
 * buffer as one long.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

internal object FfiConverterTypeRealtimeVoiceCore: FfiConverter<RealtimeVoiceCore, Pointer> {
    override fun lower(value: RealtimeVoiceCore): Pointer {
        return value.uniffiClonePointer()
    }

    override fun lift(value: Pointer): RealtimeVoiceCore {
        return RealtimeVoiceCore(value)
    }

    override fun read(buf: ByteBuffer): RealtimeVoiceCore {
        // Pointers are read as 8-byte values.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * Fixed at 8 to match the single putLong in write.
     */
    override fun allocationSize(value: RealtimeVoiceCore) = 8UL

    override fun write(value: RealtimeVoiceCore, buf: ByteBuffer) {
        // Pointers are written as 8-byte values.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
