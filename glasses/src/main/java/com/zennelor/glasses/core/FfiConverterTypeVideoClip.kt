/*
 * Serializes VideoClip as uri, durationMs, format, width and height, in that order and with no
 * header. read, allocationSize and write must all agree on this order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeVideoClip: FfiConverterRustBuffer<VideoClip> {
    override fun read(buf: ByteBuffer): VideoClip {
        // Fields are read positionally into the constructor, so width comes before height in both
        // the stream and the parameter list. Swapping the two reads would silently transpose the
        // dimensions.
        return VideoClip(
            FfiConverterOptionalString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterTypeVideoFormat.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterInt.read(buf),
        )
    }

    override fun allocationSize(value: VideoClip) = (
            FfiConverterOptionalString.allocationSize(value.`uri`)
            + FfiConverterLong.allocationSize(value.`durationMs`)
            + FfiConverterTypeVideoFormat.allocationSize(value.`format`)
            + FfiConverterInt.allocationSize(value.`width`)
            + FfiConverterInt.allocationSize(value.`height`)
    )

    override fun write(value: VideoClip, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.`uri`, buf)
        FfiConverterLong.write(value.`durationMs`, buf)
        FfiConverterTypeVideoFormat.write(value.`format`, buf)
        FfiConverterInt.write(value.`width`, buf)
        FfiConverterInt.write(value.`height`, buf)
    }
}
