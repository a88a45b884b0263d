/*
 * Converts an AudioRecording as a transcript string, a Long duration in milliseconds and an
 * optional raw-audio URI string, in that order. Each field uses its own converter, and all three
 * methods must keep the same field order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeAudioRecording : FfiConverterRustBuffer<AudioRecording> {
    override fun read(buf: ByteBuffer): AudioRecording {
        return AudioRecording(
            transcript = FfiConverterString.read(buf),
            audioDurationMs = FfiConverterLong.read(buf),
            rawAudioUri = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The total must agree field for field with write, or the computed size will not match the
     * bytes written.
     */
    override fun allocationSize(value: AudioRecording) =
        (
            FfiConverterString.allocationSize(value.`transcript`) +
            FfiConverterLong.allocationSize(value.`audioDurationMs`) +
            FfiConverterOptionalString.allocationSize(value.`rawAudioUri`)
        )

    override fun write(value: AudioRecording, buf: ByteBuffer) {
            FfiConverterString.write(value.`transcript`, buf)
            FfiConverterLong.write(value.`audioDurationMs`, buf)
            FfiConverterOptionalString.write(value.`rawAudioUri`, buf)
    }
}
