/*
 * Converts an AudioRecordConfigWire as an optional Int for the maximum duration, an optional
 * Double for the silence timeout, and an AudioQuality, in that order. Each field goes to its own
 * converter, and read, write and allocationSize must list the fields in the same order because
 * they are matched by position.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeAudioRecordConfigWire : FfiConverterRustBuffer<AudioRecordConfigWire> {
    override fun read(buf: ByteBuffer): AudioRecordConfigWire {
        return AudioRecordConfigWire(
            maxDurationSeconds = FfiConverterOptionalInt.read(buf),
            silenceTimeoutSeconds = FfiConverterOptionalDouble.read(buf),
            quality = FfiConverterTypeAudioQuality.read(buf),
        )
    }

    /**
     * The quality part is always 4 bytes, so only the two optional fields can change this total.
     */
    override fun allocationSize(value: AudioRecordConfigWire) =
        (
            FfiConverterOptionalInt.allocationSize(value.`maxDurationSeconds`) +
            FfiConverterOptionalDouble.allocationSize(value.`silenceTimeoutSeconds`) +
            FfiConverterTypeAudioQuality.allocationSize(value.`quality`)
        )

    override fun write(value: AudioRecordConfigWire, buf: ByteBuffer) {
            FfiConverterOptionalInt.write(value.`maxDurationSeconds`, buf)
            FfiConverterOptionalDouble.write(value.`silenceTimeoutSeconds`, buf)
            FfiConverterTypeAudioQuality.write(value.`quality`, buf)
    }
}
