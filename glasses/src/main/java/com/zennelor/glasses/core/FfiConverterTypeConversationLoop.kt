/*
 * Moves ConversationLoop objects across the boundary as raw native pointers. lower and lift
 * convert between the wrapper and its Pointer, while read and write store that pointer's address
 * as an 8-byte long.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeConversationLoop: FfiConverter<ConversationLoop, Pointer> {
    override fun lower(value: ConversationLoop): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): ConversationLoop {
        return ConversationLoop(value)
    }

    override fun read(buf: ByteBuffer): ConversationLoop {
        // Pointers are always read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: ConversationLoop) = 8UL

    override fun write(value: ConversationLoop, buf: ByteBuffer) {
        // Pointers are always written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
