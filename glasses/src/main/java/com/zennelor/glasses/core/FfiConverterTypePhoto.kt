/*
 * Converts a Photo to and from a ByteBuffer field by field, in a fixed order: uri, width, height,
 * format, exif. The uri and exif fields go through the optional-string converter, so either may be
 * null. Width and height are signed ints, and format is a 4-byte enum tag. Read, write and
 * allocationSize must keep the same field order, because nothing in the bytes marks where one
 * field ends.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypePhoto: FfiConverterRustBuffer<Photo> {
    override fun read(buf: ByteBuffer): Photo {
        return Photo(
            uri = FfiConverterOptionalString.read(buf),
            width = FfiConverterInt.read(buf),
            height = FfiConverterInt.read(buf),
            format = FfiConverterTypePhotoFormat.read(buf),
            exif = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Format always adds 4 bytes; the two optional strings vary with their content or absence.
     */
    override fun allocationSize(value: Photo): ULong = (
        FfiConverterOptionalString.allocationSize(value.uri) +
        FfiConverterInt.allocationSize(value.width) +
        FfiConverterInt.allocationSize(value.height) +
        FfiConverterTypePhotoFormat.allocationSize(value.format) +
        FfiConverterOptionalString.allocationSize(value.exif)
    )

    override fun write(value: Photo, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.uri, buf)
        FfiConverterInt.write(value.width, buf)
        FfiConverterInt.write(value.height, buf)
        FfiConverterTypePhotoFormat.write(value.format, buf)
        FfiConverterOptionalString.write(value.exif, buf)
    }
}
