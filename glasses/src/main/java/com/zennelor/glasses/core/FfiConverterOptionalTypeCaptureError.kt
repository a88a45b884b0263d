/*
 * Reads and writes a CaptureError that may be null, prefixing the FfiConverterTypeCaptureError
 * encoding with a presence byte so the reader knows whether any payload follows.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeCaptureError: FfiConverterRustBuffer<CaptureError?> {
    override fun read(buf: ByteBuffer): CaptureError? {
        // Reading the tag advances the buffer by one byte, leaving it positioned at the payload
        // for the inner reader.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeCaptureError.read(buf)
    }

    override fun allocationSize(value: CaptureError?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeCaptureError.allocationSize(value)
        }
    }

    override fun write(value: CaptureError?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeCaptureError.write(value, buf)
        }
    }
}
