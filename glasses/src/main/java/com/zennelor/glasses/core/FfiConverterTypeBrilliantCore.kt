/*
 * Passes BrilliantCore objects as native pointers: lower and write hand out a cloned pointer, and
 * lift and read wrap a pointer in a new BrilliantCore.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer

import java.nio.ByteBuffer

public object FfiConverterTypeBrilliantCore: FfiConverter<BrilliantCore, Pointer> {
    override fun lower(value: BrilliantCore): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): BrilliantCore {
        return BrilliantCore(value)
    }

    override fun read(buf: ByteBuffer): BrilliantCore {
        // Pointers are read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * The size is fixed at the pointer's address stored as a long.
     */
    override fun allocationSize(value: BrilliantCore) = 8UL

    override fun write(value: BrilliantCore, buf: ByteBuffer) {
        // Pointers are written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
