/*
 * Encodes Panel as width and height as unsigned ints, shape via FfiConverterTypePanelShape and
 * hasRect as a boolean, in that fixed order across read, allocationSize and write.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

internal object FfiConverterTypePanel: FfiConverterRustBuffer<Panel> {
    override fun read(buf: ByteBuffer): Panel {
        // Unlike the token converters, none of these fields uses an optional converter, so every
        // read expects a value to be present in the buffer.
        return Panel(
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterTypePanelShape.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: Panel): ULong = (
            FfiConverterUInt.allocationSize(value.`width`)
                    + FfiConverterUInt.allocationSize(value.`height`)
                    + FfiConverterTypePanelShape.allocationSize(value.`shape`)
                    + FfiConverterBoolean.allocationSize(value.`hasRect`)
            )

    override fun write(
        value: Panel,
        buf: ByteBuffer,
    ) {
            FfiConverterUInt.write(value.`width`, buf)
            FfiConverterUInt.write(value.`height`, buf)
            FfiConverterTypePanelShape.write(value.`shape`, buf)
            FfiConverterBoolean.write(value.`hasRect`, buf)
    }
}
