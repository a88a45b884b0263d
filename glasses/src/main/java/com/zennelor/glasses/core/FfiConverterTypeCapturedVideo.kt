/*
 * Converts a CapturedVideo to and from a byte buffer as five fields back to back: optional uri,
 * durationMs as a Long, width, height, format.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeCapturedVideo: FfiConverterRustBuffer<CapturedVideo> {
    override fun read(buf: ByteBuffer): CapturedVideo {
        // Arguments are read in buffer order, so their positions must match the write sequence
        // below field for field.
        return CapturedVideo(
            FfiConverterOptionalString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterTypeVideoFormat.read(buf),
        )
    }

    override fun allocationSize(value: CapturedVideo): ULong = (
            FfiConverterOptionalString.allocationSize(value.`uri`) +
            FfiConverterLong.allocationSize(value.`durationMs`) +
            FfiConverterInt.allocationSize(value.`width`) +
            FfiConverterInt.allocationSize(value.`height`) +
            FfiConverterTypeVideoFormat.allocationSize(value.`format`)
    )

    override fun write(value: CapturedVideo, buf: ByteBuffer) {
            FfiConverterOptionalString.write(value.`uri`, buf)
            // durationMs goes through the Long converter while width and height use the Int
            // converter, so each field's size and decoding differ.
            FfiConverterLong.write(value.`durationMs`, buf)
            FfiConverterInt.write(value.`width`, buf)
            FfiConverterInt.write(value.`height`, buf)
            FfiConverterTypeVideoFormat.write(value.`format`, buf)
    }
}
