/*
 * Carries an optional ConnectError through a buffer. A tag byte of 0 stands for null, while 1 is
 * followed by the FfiConverterTypeConnectError encoding.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeConnectError: FfiConverterRustBuffer<ConnectError?> {
    override fun read(buf: ByteBuffer): ConnectError? {
        // A null result here means the tag was 0, and no payload bytes were consumed.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeConnectError.read(buf)
    }

    override fun allocationSize(value: ConnectError?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeConnectError.allocationSize(value)
        }
    }

    override fun write(value: ConnectError?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeConnectError.write(value, buf)
        }
    }
}
