/*
 * Serializes a SpeechObservation field by field into and out of a ByteBuffer. read, write and
 * allocationSize all walk the same four fields in the same order: durationMs, wordCount, isEcho,
 * then agentSpeakingElapsedMs. The bytes only decode correctly while these three methods stay in
 * step.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeSpeechObservation : FfiConverterRustBuffer<SpeechObservation> {
    override fun read(buf: ByteBuffer): SpeechObservation {
        return SpeechObservation(
            FfiConverterUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalUInt.read(buf),
        )
    }

    override fun allocationSize(value: SpeechObservation) = (
            FfiConverterUInt.allocationSize(value.`durationMs`) +
                    FfiConverterOptionalUInt.allocationSize(value.`wordCount`) +
                    FfiConverterBoolean.allocationSize(value.`isEcho`) +
                    FfiConverterOptionalUInt.allocationSize(value.`agentSpeakingElapsedMs`)
            )

    /**
     * The write order must match the constructor argument order in read, because swapping two
     * writes shifts every later field.
     */
    override fun write(value: SpeechObservation, buf: ByteBuffer) {
        FfiConverterUInt.write(value.`durationMs`, buf)
        FfiConverterOptionalUInt.write(value.`wordCount`, buf)
        FfiConverterBoolean.write(value.`isEcho`, buf)
        FfiConverterOptionalUInt.write(value.`agentSpeakingElapsedMs`, buf)
    }
}
