/*
 * Encodes an optional AudioRecording as a one-byte presence tag, followed by the bytes
 * FfiConverterTypeAudioRecording produces when a value is present. read, allocationSize and write
 * must all agree on that layout.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeAudioRecording: FfiConverterRustBuffer<AudioRecording?> {
    override fun read(buf: ByteBuffer): AudioRecording? {
        // Any nonzero tag counts as present, although write only ever emits 1.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeAudioRecording.read(buf)
    }

    override fun allocationSize(value: AudioRecording?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeAudioRecording.allocationSize(value)
        }
    }

    override fun write(value: AudioRecording?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeAudioRecording.write(value, buf)
        }
    }
}
