/*
 * Passes a BrowserSimCore across the boundary as a native pointer, which buffers store as one
 * 8-byte long.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

object FfiConverterTypeBrowserSimCore: FfiConverter<BrowserSimCore, Pointer> {
    override fun lower(value: BrowserSimCore): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): BrowserSimCore = BrowserSimCore(value)

    override fun read(buf: ByteBuffer): BrowserSimCore {
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: BrowserSimCore) = 8UL

    override fun write(value: BrowserSimCore, buf: ByteBuffer) {
        // write goes through lower, so the stored long comes from uniffiClonePointer.
        val ptr = lower(value)
        buf.putLong(Pointer.nativeValue(ptr))
    }
}
