package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeOrientationFocus: FfiConverter<OrientationFocus, Pointer> {
    /**
     * Hands out a cloned pointer, so this object keeps its own handle.
     */
    override fun lower(value: OrientationFocus): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): OrientationFocus {
        return OrientationFocus(value)
    }

    override fun read(buf: ByteBuffer): OrientationFocus {
        // The Long integer here is the "pointer" to the Rust struct.
        // If we don't call `lift`, nothing will tell the Rust side to clean the struct up when this struct is garbage collected.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * Always 8 bytes, matching the Long that write puts and read takes.
     */
    override fun allocationSize(value: OrientationFocus) = 8UL

    override fun write(value: OrientationFocus, buf: ByteBuffer) {
        // The Rust code always expects pointers written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
