/*
 * Encodes the speak result as a 4-byte tag: 1 for Ok with nothing after it, and 2 for Err followed
 * by an audio error.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeRealMetaSpeakResult: FfiConverterRustBuffer<RealMetaSpeakResult> {
    override fun read(buf: ByteBuffer): RealMetaSpeakResult {
        return when(buf.getInt()) {
            1 -> RealMetaSpeakResult.Ok
            2 -> RealMetaSpeakResult.Err(
                FfiConverterTypeAudioError.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Ok always takes exactly 4 bytes, and Err takes 4 plus whatever the audio error converter
     * reports, so a writer can size the buffer before calling write.
     */
    override fun allocationSize(value: RealMetaSpeakResult) = when(value) {
        is RealMetaSpeakResult.Ok -> (
            4UL
            )
        is RealMetaSpeakResult.Err -> (
            4UL + FfiConverterTypeAudioError.allocationSize(value.`error`)
            )
    }

    override fun write(value: RealMetaSpeakResult, buf: ByteBuffer) {
        when(value) {
            is RealMetaSpeakResult.Ok -> {
                // This tag must match the one read maps to Ok, or the other side will decode the
                // wrong variant.
                buf.putInt(1)
                Unit
            }
            is RealMetaSpeakResult.Err -> {
                buf.putInt(2)
                FfiConverterTypeAudioError.write(value.`error`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
