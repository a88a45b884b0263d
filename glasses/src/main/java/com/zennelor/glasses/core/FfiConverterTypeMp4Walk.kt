/*
 * Converts an Mp4Walk record to and from a byte buffer by chaining the converters for its eight
 * fields in one fixed order. read passes the decoded values positionally into the constructor,
 * allocationSize sums the field sizes so a buffer can be sized first, and write fills it. All
 * three members must list the fields in the same order, because nothing in the bytes marks where
 * one field ends except each converter's own format.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeMp4Walk: FfiConverterRustBuffer<Mp4Walk> {
    override fun read(buf: ByteBuffer): Mp4Walk {
        return Mp4Walk(
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * The total varies with the length of reason, the only String field here.
     */
    override fun allocationSize(value: Mp4Walk) = (
            FfiConverterULong.allocationSize(value.`offset`) +
            FfiConverterUInt.allocationSize(value.`want`) +
            FfiConverterBoolean.allocationSize(value.`done`) +
            FfiConverterBoolean.allocationSize(value.`ok`) +
            FfiConverterString.allocationSize(value.`reason`) +
            FfiConverterBoolean.allocationSize(value.`seenFtyp`) +
            FfiConverterBoolean.allocationSize(value.`seenMoov`) +
            FfiConverterUInt.allocationSize(value.`boxes`)
    )

    override fun write(value: Mp4Walk, buf: ByteBuffer) {
        FfiConverterULong.write(value.`offset`, buf)
        FfiConverterUInt.write(value.`want`, buf)
        FfiConverterBoolean.write(value.`done`, buf)
        FfiConverterBoolean.write(value.`ok`, buf)
        FfiConverterString.write(value.`reason`, buf)
        FfiConverterBoolean.write(value.`seenFtyp`, buf)
        FfiConverterBoolean.write(value.`seenMoov`, buf)
        FfiConverterUInt.write(value.`boxes`, buf)
    }
}
