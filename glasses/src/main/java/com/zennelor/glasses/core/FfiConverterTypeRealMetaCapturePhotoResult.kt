/*
 * Encodes the two-case RealMetaCapturePhotoResult as a 4-byte tag followed by its payload. The tag
 * is 1 for Ok, carrying a Photo, and 2 for Err, carrying a CaptureError. Read switches on the tag
 * to pick which payload converter consumes the rest, and write emits the same tag before that
 * payload.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeRealMetaCapturePhotoResult: FfiConverterRustBuffer<RealMetaCapturePhotoResult> {
    override fun read(buf: ByteBuffer): RealMetaCapturePhotoResult {
        // The tag must be read before the payload, since it decides which converter interprets the
        // following bytes.
        return when(buf.getInt()) {
            1 -> RealMetaCapturePhotoResult.Ok(
                FfiConverterTypePhoto.read(buf),
            )
            2 -> RealMetaCapturePhotoResult.Err(
                FfiConverterTypeCaptureError.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * The size is 4 for the tag plus the payload's size; for Ok, that is 4 plus the Photo's size.
     */
    override fun allocationSize(value: RealMetaCapturePhotoResult) = when(value) {
        is RealMetaCapturePhotoResult.Ok -> (
            4UL
            + FfiConverterTypePhoto.allocationSize(value.photo)
        )
        is RealMetaCapturePhotoResult.Err -> (
            4UL
            + FfiConverterTypeCaptureError.allocationSize(value.error)
        )
    }

    override fun write(value: RealMetaCapturePhotoResult, buf: ByteBuffer) {
        when(value) {
            is RealMetaCapturePhotoResult.Ok -> {
                buf.putInt(1)
                FfiConverterTypePhoto.write(value.photo, buf)
                // Each branch yields Unit, so the when below has a value and must cover both
                // cases.
                Unit
            }
            is RealMetaCapturePhotoResult.Err -> {
                buf.putInt(2)
                FfiConverterTypeCaptureError.write(value.error, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
