/*
 * Serializes a nullable BridgeError into a buffer as a leading tag byte, 0 for null and 1
 * otherwise, with the FfiConverterTypeBridgeError encoding following a 1.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeBridgeError: FfiConverterRustBuffer<BridgeError?> {
    override fun read(buf: ByteBuffer): BridgeError? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeBridgeError.read(buf)
    }

    override fun allocationSize(value: BridgeError?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The extra 1 covers the tag byte that write puts before the payload.
            return 1UL + FfiConverterTypeBridgeError.allocationSize(value)
        }
    }

    override fun write(value: BridgeError?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeBridgeError.write(value, buf)
        }
    }
}
