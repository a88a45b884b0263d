package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeVideoClip: FfiConverterRustBuffer<VideoClip> {
    override fun read(buf: ByteBuffer): VideoClip {
        // Reads uri, durationMs, format, width, height in write order. Swapping the two Int fields
        // would not fail; it would silently transpose width and height.
        return VideoClip(
            FfiConverterOptionalString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterTypeVideoFormat.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterInt.read(buf),
        )
    }

    /**
     * The size varies with uri. The format field always adds a fixed 4 bytes.
     */
    override fun allocationSize(value: VideoClip) = (
            FfiConverterOptionalString.allocationSize_I7RO_PI(value.`uri`)
            + FfiConverterLong.allocationSize_I7RO_PI_2(value.`durationMs`)
            + FfiConverterTypeVideoFormat.allocationSize_I7RO_PI(value.`format`)
            + FfiConverterInt.allocationSize_I7RO_PI_2(value.`width`)
            + FfiConverterInt.allocationSize_I7RO_PI_2(value.`height`)
    )

    override fun write(value: VideoClip, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.`uri`, buf)
        FfiConverterLong.write(value.`durationMs`, buf)
        FfiConverterTypeVideoFormat.write(value.`format`, buf)
        FfiConverterInt.write(value.`width`, buf)
        FfiConverterInt.write(value.`height`, buf)
    }
}
