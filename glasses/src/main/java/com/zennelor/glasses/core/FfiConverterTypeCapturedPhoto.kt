/*
 * Converts a CapturedPhoto to and from a byte buffer as its four fields back to back: optional
 * uri, width, height, format.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeCapturedPhoto: FfiConverterRustBuffer<CapturedPhoto> {
    override fun read(buf: ByteBuffer): CapturedPhoto {
        return CapturedPhoto(
            FfiConverterOptionalString.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterTypePhotoFormat.read(buf),
        )
    }

    /**
     * Sums each field's size, so it must cover exactly the fields that write emits.
     */
    override fun allocationSize(value: CapturedPhoto): ULong = (
            FfiConverterOptionalString.allocationSize(value.`uri`) +
            FfiConverterInt.allocationSize(value.`width`) +
            FfiConverterInt.allocationSize(value.`height`) +
            FfiConverterTypePhotoFormat.allocationSize(value.`format`)
    )

    override fun write(value: CapturedPhoto, buf: ByteBuffer) {
            // No tags or lengths separate the fields, so this order must match the constructor
            // order in read exactly.
            FfiConverterOptionalString.write(value.`uri`, buf)
            FfiConverterInt.write(value.`width`, buf)
            FfiConverterInt.write(value.`height`, buf)
            FfiConverterTypePhotoFormat.write(value.`format`, buf)
    }
}
