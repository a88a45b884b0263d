/*
 * Serializes a SpeakConfigWire record as its five fields in a fixed order: optional voice, then
 * rate, pitch and volume as doubles, then waitForCompletion. read, write and allocationSize must
 * keep that same order, since the buffer holds no field names or tags.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** @suppress */
object FfiConverterTypeSpeakConfigWire : FfiConverterRustBuffer<SpeakConfigWire> {
    override fun read(buf: ByteBuffer): SpeakConfigWire {
        // Constructor arguments are positional, so swapping two reads would silently exchange
        // rate, pitch or volume.
        return SpeakConfigWire(
            FfiConverterOptionalString.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Sums each field's converter size so a buffer sized from it fits what write puts.
     */
    override fun allocationSize(value: SpeakConfigWire) = (
            FfiConverterOptionalString.allocationSize(value.`voice`) +
            FfiConverterDouble.allocationSize(value.`rate`) +
            FfiConverterDouble.allocationSize(value.`pitch`) +
            FfiConverterDouble.allocationSize(value.`volume`) +
            FfiConverterBoolean.allocationSize(value.`waitForCompletion`)
    )

    override fun write(value: SpeakConfigWire, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.`voice`, buf)
        FfiConverterDouble.write(value.`rate`, buf)
        FfiConverterDouble.write(value.`pitch`, buf)
        FfiConverterDouble.write(value.`volume`, buf)
        FfiConverterBoolean.write(value.`waitForCompletion`, buf)
    }
}
