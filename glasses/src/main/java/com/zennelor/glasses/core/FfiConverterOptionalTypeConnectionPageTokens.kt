/*
 * Encodes ConnectionPageTokens? by writing a presence byte and, when a value exists, appending the
 * FfiConverterTypeConnectionPageTokens output. Decoding mirrors this, so write and allocationSize
 * must stay in step or buffers will be sized wrongly.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeConnectionPageTokens: FfiConverterRustBuffer<ConnectionPageTokens?> {
    override fun read(buf: ByteBuffer): ConnectionPageTokens? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeConnectionPageTokens.read(buf)
    }

    override fun allocationSize(value: ConnectionPageTokens?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeConnectionPageTokens.allocationSize(value)
        }
    }

    override fun write(value: ConnectionPageTokens?, buf: ByteBuffer) {
        if (value == null) {
            // Null writes only the 0 tag.
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeConnectionPageTokens.write(value, buf)
        }
    }
}
