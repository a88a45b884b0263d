/*
 * Packs an Orientation as three consecutive Floats in the order roll, pitch, heading, and reads
 * them back positionally into the constructor in that order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeOrientation: FfiConverterRustBuffer<Orientation> {
    override fun read(buf: ByteBuffer): Orientation {
        return Orientation(
            FfiConverterFloat.read(buf),
            FfiConverterFloat.read(buf),
            FfiConverterFloat.read(buf),
        )
    }

    override fun allocationSize(value: Orientation) = (
            FfiConverterFloat.allocationSize(value.`roll`) +
            FfiConverterFloat.allocationSize(value.`pitch`) +
            FfiConverterFloat.allocationSize(value.`heading`)
    )

    /**
     * All three angles share one type, so a reordering that read does not match would silently
     * swap them.
     */
    override fun write(value: Orientation, buf: ByteBuffer) {
        FfiConverterFloat.write(value.`roll`, buf)
        FfiConverterFloat.write(value.`pitch`, buf)
        FfiConverterFloat.write(value.`heading`, buf)
    }
}
