package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** @suppress */
object FfiConverterTypeSpeakResult : FfiConverterRustBuffer<SpeakResult> {
    /**
     * Tag 1 is Ok with no payload, and tag 2 carries an AudioError. Other tags throw.
     */
    override fun read(buf: ByteBuffer): SpeakResult = when (buf.getInt()) {
        1 -> SpeakResult.Ok
        2 -> SpeakResult.Err(
            FfiConverterTypeAudioError.read(buf),
        )
        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
    }

    /**
     * Ok needs just the 4-byte tag; Err adds the encoded size of its error.
     */
    @Suppress("UNUSED_EXPRESSION")
    override fun allocationSize(value: SpeakResult) = when(value) {
        is SpeakResult.Ok -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is SpeakResult.Err -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterTypeAudioError.allocationSize(value.error)
            )
        }
    }

    override fun write(value: SpeakResult, buf: ByteBuffer) {
        when(value) {
            is SpeakResult.Ok -> {
                buf.putInt(1)
                Unit
            }
            is SpeakResult.Err -> {
                // This tag must stay 2 to match the Err branch in read.
                buf.putInt(2)
                FfiConverterTypeAudioError.write(value.error, buf)
                Unit
            }
        }
    }
}
