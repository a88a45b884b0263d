/*
 * Encodes a nullable AudioError as a tag byte, 0 for null and 1 for present, followed by the
 * error's own encoding only when one is present.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeAudioError : FfiConverterRustBuffer<AudioError?> {
    override fun read(buf: ByteBuffer): AudioError? {
        // The tag is consumed first so that the buffer position lines up with the error's bytes.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeAudioError.read(buf)
    }

    override fun allocationSize(value: AudioError?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterTypeAudioError.allocationSize(value)

    override fun write(value: AudioError?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeAudioError.write(value, buf)
        }
    }
}
