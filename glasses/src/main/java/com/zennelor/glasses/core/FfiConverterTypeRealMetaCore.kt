/*
 * Passes the core object across the boundary as a native pointer. Lowering hands out a cloned
 * pointer, lifting wraps a pointer in a new object, and buffer read and write store it as an
 * 8-byte long.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeRealMetaCore: FfiConverter<RealMetaCore, Pointer> {
    override fun lower(value: RealMetaCore): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): RealMetaCore = RealMetaCore(value)

    override fun read(buf: ByteBuffer): RealMetaCore {
        // Pointers are always read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: RealMetaCore) = 8UL

    override fun write(value: RealMetaCore, buf: ByteBuffer) {
        // Pointers are always written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
