/*
 * Serializes an SttConfigWire as its language string followed by its partial flag. read, write and
 * allocationSize follow that same order. The size is the string's encoded size plus the boolean's.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeSttConfigWire : FfiConverterRustBuffer<SttConfigWire> {
    override fun read(buf: ByteBuffer): SttConfigWire {
        return SttConfigWire(
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: SttConfigWire) = (
            FfiConverterString.allocationSize(value.`language`) +
                    FfiConverterBoolean.allocationSize(value.`partial`)
            )

    override fun write(value: SttConfigWire, buf: ByteBuffer) {
        FfiConverterString.write(value.`language`, buf)
        FfiConverterBoolean.write(value.`partial`, buf)
    }
}
