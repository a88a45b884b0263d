/*
 * Round-trips SizeClass through a ByteBuffer as a single Int tag starting at 1.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** @suppress */
object FfiConverterTypeSizeClass : FfiConverterRustBuffer<SizeClass> {
    override fun read(buf: ByteBuffer): SizeClass {
        return try { SizeClass.values()[buf.getInt() - 1] } catch (e: IndexOutOfBoundsException) { throw RuntimeException("invalid enum value, something is very wrong!!", e) }
    }

    /**
     * Always four bytes, the width of the Int tag that write puts.
     */
    override fun allocationSize(value: SizeClass) = 4UL

    override fun write(value: SizeClass, buf: ByteBuffer) {
        // Reordering the enum constants changes these tags.
        buf.putInt(value.ordinal + 1)
    }
}
