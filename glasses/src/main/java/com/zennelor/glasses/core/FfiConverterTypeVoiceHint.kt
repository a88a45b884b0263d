/*
 * Converts a VoiceHint to and from a buffer as a plain run of its fields: three strings, a list of
 * strings for stops, then two Booleans, with no framing around them.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** Fields in declaration order: id, phrase, label, stops, isActive, hasHandler. */
public object FfiConverterTypeVoiceHint : FfiConverterRustBuffer<VoiceHint> {
    /**
     * Arguments are evaluated left to right, which keeps each read aligned with the matching
     * write.
     */
    override fun read(buf: ByteBuffer): VoiceHint = VoiceHint(
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterSequenceString.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterBoolean.read(buf),
    )

    /**
     * The string and string-list parts are estimates, so this can overshoot what write uses.
     */
    override fun allocationSize(value: VoiceHint) = (
        FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.phrase) +
            FfiConverterString.allocationSize(value.label) +
            FfiConverterSequenceString.allocationSize(value.stops) +
            FfiConverterBoolean.allocationSize(value.isActive) +
            FfiConverterBoolean.allocationSize(value.hasHandler)
    )

    /**
     * Must keep the same order as read; swapping isActive and hasHandler would swap the two flags
     * without any error.
     */
    override fun write(value: VoiceHint, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.phrase, buf)
        FfiConverterString.write(value.label, buf)
        FfiConverterSequenceString.write(value.stops, buf)
        FfiConverterBoolean.write(value.isActive, buf)
        FfiConverterBoolean.write(value.hasHandler, buf)
    }
}
