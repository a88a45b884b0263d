/*
 * Serializes VideoCaptureConfig as five fields in a fixed order with no tag or length prefix:
 * maxDurationSeconds, includeAudio, format, resolution, frameRate.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeVideoCaptureConfig: FfiConverterRustBuffer<VideoCaptureConfig> {
    override fun read(buf: ByteBuffer): VideoCaptureConfig {
        // Arguments are positional, so this read order must match both the constructor's parameter
        // order and the order write uses.
        return VideoCaptureConfig(
            FfiConverterOptionalInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeVideoFormat.read(buf),
            FfiConverterTypeResolution.read(buf),
            FfiConverterInt.read(buf),
        )
    }

    /**
     * The size is the plain sum of the five field sizes with no header, matching exactly what
     * write puts into the buffer.
     */
    override fun allocationSize(value: VideoCaptureConfig) = (
            FfiConverterOptionalInt.allocationSize(value.`maxDurationSeconds`)
            + FfiConverterBoolean.allocationSize(value.`includeAudio`)
            + FfiConverterTypeVideoFormat.allocationSize(value.`format`)
            + FfiConverterTypeResolution.allocationSize(value.`resolution`)
            + FfiConverterInt.allocationSize(value.`frameRate`)
    )

    override fun write(value: VideoCaptureConfig, buf: ByteBuffer) {
        FfiConverterOptionalInt.write(value.`maxDurationSeconds`, buf)
        FfiConverterBoolean.write(value.`includeAudio`, buf)
        FfiConverterTypeVideoFormat.write(value.`format`, buf)
        FfiConverterTypeResolution.write(value.`resolution`, buf)
        FfiConverterInt.write(value.`frameRate`, buf)
    }
}
