/*
 * Maps an optional HostedAsset to a tagged layout: byte 0 means null with nothing after it, and
 * byte 1 means a HostedAsset encoded by FfiConverterTypeHostedAsset follows.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeHostedAsset: FfiConverterRustBuffer<HostedAsset?> {
    override fun read(buf: ByteBuffer): HostedAsset? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeHostedAsset.read(buf)
    }

    override fun allocationSize(value: HostedAsset?): ULong {
        if (value == null) {
            // Null costs exactly the single tag byte that write puts.
            return 1UL
        } else {
            return 1UL + FfiConverterTypeHostedAsset.allocationSize(value)
        }
    }

    override fun write(value: HostedAsset?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeHostedAsset.write(value, buf)
        }
    }
}
