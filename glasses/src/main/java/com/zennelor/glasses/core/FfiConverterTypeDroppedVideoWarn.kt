/*
 * Encodes a DroppedVideoWarn as its optional url followed by its reason string, with no tag
 * because the type has a single shape. read, write and allocationSize must all keep this field
 * order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeDroppedVideoWarn: FfiConverterRustBuffer<DroppedVideoWarn> {
    override fun read(buf: ByteBuffer): DroppedVideoWarn {
        return DroppedVideoWarn(
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: DroppedVideoWarn): ULong {
        return (
            FfiConverterOptionalString.allocationSize(value.url)
            + FfiConverterString.allocationSize(value.reason)
        )
    }

    override fun write(value: DroppedVideoWarn, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.url, buf)
        FfiConverterString.write(value.reason, buf)
    }
}
