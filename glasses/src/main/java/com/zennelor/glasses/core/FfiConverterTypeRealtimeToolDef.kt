/*
 * Serializes a RealtimeToolDef as its four fields back to back, with no tag since the type has a
 * single shape: name, description, an optional schemaJson and the blocking flag. read, write and
 * allocationSize walk the fields in that same order, and the size is just the sum of the four
 * fields' sizes.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeRealtimeToolDef : FfiConverterRustBuffer<RealtimeToolDef> {
    override fun read(buf: ByteBuffer): RealtimeToolDef {
        return RealtimeToolDef(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: RealtimeToolDef) = (
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterString.allocationSize(value.`description`) +
            FfiConverterOptionalString.allocationSize(value.`schemaJson`) +
            FfiConverterBoolean.allocationSize(value.`blocking`)
    )

    override fun write(value: RealtimeToolDef, buf: ByteBuffer) {
            FfiConverterString.write(value.`name`, buf)
            FfiConverterString.write(value.`description`, buf)
            FfiConverterOptionalString.write(value.`schemaJson`, buf)
            FfiConverterBoolean.write(value.`blocking`, buf)
    }
}
