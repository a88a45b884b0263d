/*
 * Encodes the audio recording result as a 4-byte tag followed by a payload in the format of that
 * payload's own converter: tag 1 is Ok with a recording, tag 2 is Err with an audio error. Reading
 * dispatches on the tag, writing emits the tag and then the payload, and the size is the payload
 * size plus the 4 tag bytes.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeRealMetaRecordAudioResult: FfiConverterRustBuffer<RealMetaRecordAudioResult> {
    override fun read(buf: ByteBuffer): RealMetaRecordAudioResult {
        // A tag other than 1 or 2 cannot be matched to a variant, so reading throws rather than
        // guessing.
        return when(buf.getInt()) {
            1 -> RealMetaRecordAudioResult.Ok(
                FfiConverterTypeAudioRecording.read(buf),
                )
            2 -> RealMetaRecordAudioResult.Err(
                FfiConverterTypeAudioError.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: RealMetaRecordAudioResult) = when(value) {
        is RealMetaRecordAudioResult.Ok -> (
            4UL + FfiConverterTypeAudioRecording.allocationSize(value.`recording`)
            )
        is RealMetaRecordAudioResult.Err -> (
            4UL + FfiConverterTypeAudioError.allocationSize(value.`error`)
            )
    }

    override fun write(value: RealMetaRecordAudioResult, buf: ByteBuffer) {
        when(value) {
            is RealMetaRecordAudioResult.Ok -> {
                buf.putInt(1)
                FfiConverterTypeAudioRecording.write(value.`recording`, buf)
                Unit
            }
            is RealMetaRecordAudioResult.Err -> {
                buf.putInt(2)
                FfiConverterTypeAudioError.write(value.`error`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
