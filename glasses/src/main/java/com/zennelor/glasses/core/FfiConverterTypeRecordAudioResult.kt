/*
 * Serializes RecordAudioResult, a success-or-failure value, as a 4-byte tag followed by its
 * payload: tag 1 with an AudioRecording for Ok, tag 2 with an AudioError for Err. Each payload is
 * encoded by its own type converter, so read, write and allocationSize all delegate to that
 * converter after handling the tag.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeRecordAudioResult : FfiConverterRustBuffer<RecordAudioResult>{
    override fun read(buf: ByteBuffer): RecordAudioResult {
        // Only tags 1 and 2 are valid; anything else throws, so a mismatched buffer fails here
        // rather than being read as the wrong variant.
        return when(buf.getInt()) {
            1 -> RecordAudioResult.Ok(
                FfiConverterTypeAudioRecording.read(buf),
                )
            2 -> RecordAudioResult.Err(
                FfiConverterTypeAudioError.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: RecordAudioResult) = when(value) {
        is RecordAudioResult.Ok -> {
            (
                4UL
                + FfiConverterTypeAudioRecording.allocationSize(value.recording)
            )
        }
        is RecordAudioResult.Err -> {
            (
                4UL
                + FfiConverterTypeAudioError.allocationSize(value.error)
            )
        }
    }

    override fun write(value: RecordAudioResult, buf: ByteBuffer) {
        when(value) {
            is RecordAudioResult.Ok -> {
                buf.putInt(1)
                FfiConverterTypeAudioRecording.write(value.recording, buf)
                Unit
            }
            is RecordAudioResult.Err -> {
                buf.putInt(2)
                FfiConverterTypeAudioError.write(value.error, buf)
                Unit
            }
        }
    }


}
