/*
 * Lets a BrilliantDevice? be stored in a buffer by wrapping FfiConverterTypeBrilliantDevice. A tag
 * byte marks null versus present, and only a present value's encoding follows it.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeBrilliantDevice: FfiConverterRustBuffer<BrilliantDevice?> {
    override fun read(buf: ByteBuffer): BrilliantDevice? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeBrilliantDevice.read(buf)
    }

    override fun allocationSize(value: BrilliantDevice?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeBrilliantDevice.allocationSize(value)
        }
    }

    override fun write(value: BrilliantDevice?, buf: ByteBuffer) {
        if (value == null) {
            // A null costs exactly one byte, matching the 1UL that allocationSize returns for it.
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeBrilliantDevice.write(value, buf)
        }
    }
}
