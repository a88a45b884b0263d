/*
 * Converts CapturedVideo? to and from a buffer, putting a one-byte null marker in front of the
 * encoding that FfiConverterTypeCapturedVideo supplies.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeCapturedVideo: FfiConverterRustBuffer<CapturedVideo?> {
    override fun read(buf: ByteBuffer): CapturedVideo? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeCapturedVideo.read(buf)
    }

    override fun allocationSize(value: CapturedVideo?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // For example, if the inner converter reported 40 bytes, the optional form would need
            // 41.
            return 1UL + FfiConverterTypeCapturedVideo.allocationSize(value)
        }
    }

    override fun write(value: CapturedVideo?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeCapturedVideo.write(value, buf)
        }
    }
}
