/*
 * Serializes an optional DroppedVideoWarn: a leading tag byte marks absence (0) or presence (1),
 * and a present value's payload comes from FfiConverterTypeDroppedVideoWarn right after it.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeDroppedVideoWarn: FfiConverterRustBuffer<DroppedVideoWarn?> {
    override fun read(buf: ByteBuffer): DroppedVideoWarn? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDroppedVideoWarn.read(buf)
    }

    override fun allocationSize(value: DroppedVideoWarn?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // A present value needs its payload size plus one byte, so the tag is counted in both
            // branches.
            return 1UL + FfiConverterTypeDroppedVideoWarn.allocationSize(value)
        }
    }

    override fun write(value: DroppedVideoWarn?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeDroppedVideoWarn.write(value, buf)
        }
    }
}
