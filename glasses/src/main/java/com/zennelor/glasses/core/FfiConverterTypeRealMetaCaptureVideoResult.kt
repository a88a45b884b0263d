/*
 * Encodes a RealMetaCaptureVideoResult as a 4-byte tag, 1 for Ok and 2 for Err, followed by either
 * a VideoClip or a CaptureError. Read and write must agree on these tag numbers and on placing the
 * payload straight after the tag. The shared CaptureError converter handles the Err payload here
 * too.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeRealMetaCaptureVideoResult: FfiConverterRustBuffer<RealMetaCaptureVideoResult> {
    override fun read(buf: ByteBuffer): RealMetaCaptureVideoResult {
        // Any tag other than 1 or 2 throws, and no payload bytes are consumed.
        return when(buf.getInt()) {
            1 -> RealMetaCaptureVideoResult.Ok(
                FfiConverterTypeVideoClip.read(buf),
            )
            2 -> RealMetaCaptureVideoResult.Err(
                FfiConverterTypeCaptureError.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each case counts 4 bytes for the tag, then adds its payload converter's size.
     */
    override fun allocationSize(value: RealMetaCaptureVideoResult) = when(value) {
        is RealMetaCaptureVideoResult.Ok -> (
            4UL
            + FfiConverterTypeVideoClip.allocationSize(value.clip)
        )
        is RealMetaCaptureVideoResult.Err -> (
            4UL
            + FfiConverterTypeCaptureError.allocationSize(value.error)
        )
    }

    override fun write(value: RealMetaCaptureVideoResult, buf: ByteBuffer) {
        when(value) {
            is RealMetaCaptureVideoResult.Ok -> {
                buf.putInt(1)
                FfiConverterTypeVideoClip.write(value.clip, buf)
                // Unit gives this branch the same type as the Err branch, so the when can be
                // treated as a value.
                Unit
            }
            is RealMetaCaptureVideoResult.Err -> {
                buf.putInt(2)
                FfiConverterTypeCaptureError.write(value.error, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
