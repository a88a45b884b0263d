/*
 * Serializes the Transcript variants into a buffer as a 4-byte tag followed by that variant's
 * fields. Partial carries text and confidence under tag 1, and Final adds optional start and end
 * times under tag 2. read dispatches on the tag, allocationSize adds 4 for the tag to the sizes of
 * the fields, and write emits the same layout. All three must change together when a variant or
 * field is added.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeTranscript: FfiConverterRustBuffer<Transcript> {
    override fun read(buf: ByteBuffer): Transcript {

            // Any tag other than 1 or 2 throws before any field is read, and no cause is attached.
            return when(buf.getInt()) {
            1 -> Transcript.Partial(
                FfiConverterString.read(buf),
                FfiConverterDouble.read(buf),
                )
            2 -> Transcript.Final(
                FfiConverterString.read(buf),
                FfiConverterDouble.read(buf),
                FfiConverterOptionalLong.read(buf),
                FfiConverterOptionalLong.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: Transcript) = when(value) {
        is Transcript.Partial -> (
            // Size of the Int value
            4UL +
            FfiConverterString.allocationSize(value.text) +
            FfiConverterDouble.allocationSize(value.confidence)
        )
        is Transcript.Final -> (
            // Size of the Int value
            4UL +
            FfiConverterString.allocationSize(value.text) +
            FfiConverterDouble.allocationSize(value.confidence) +
            FfiConverterOptionalLong.allocationSize(value.startMs) +
            FfiConverterOptionalLong.allocationSize(value.endMs)
        )
    }

    override fun write(value: Transcript, buf: ByteBuffer) {
        when(value) {
            is Transcript.Partial -> {
                // This tag must equal the one that read maps to Partial; writing 2 here would make
                // read expect two extra optional longs after the confidence.
                buf.putInt(1)
                FfiConverterString.write(value.text, buf)
                FfiConverterDouble.write(value.confidence, buf)
                Unit
            }
            is Transcript.Final -> {
                buf.putInt(2)
                FfiConverterString.write(value.text, buf)
                FfiConverterDouble.write(value.confidence, buf)
                FfiConverterOptionalLong.write(value.startMs, buf)
                FfiConverterOptionalLong.write(value.endMs, buf)
                Unit
            }
        }
    }
}
