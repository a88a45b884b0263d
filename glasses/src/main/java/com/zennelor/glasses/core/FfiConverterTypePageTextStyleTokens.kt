/*
 * Encodes PageTextStyleTokens as three optional values of mixed types: family as a string, weight
 * as an int and size as a float, in that order for reading, sizing and writing.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

internal object FfiConverterTypePageTextStyleTokens: FfiConverterRustBuffer<PageTextStyleTokens> {
    override fun read(buf: ByteBuffer): PageTextStyleTokens {
        return PageTextStyleTokens(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalInt.read(buf),
            FfiConverterOptionalFloat.read(buf),
        )
    }

    /**
     * Because family is a string, this total depends on the value passed in.
     */
    override fun allocationSize(value: PageTextStyleTokens): ULong = (
            FfiConverterOptionalString.allocationSize(value.`family`)
                    + FfiConverterOptionalInt.allocationSize(value.`weight`)
                    + FfiConverterOptionalFloat.allocationSize(value.`size`)
            )

    override fun write(
        value: PageTextStyleTokens,
        buf: ByteBuffer,
    ) {
            FfiConverterOptionalString.write(value.`family`, buf)
            FfiConverterOptionalInt.write(value.`weight`, buf)
            FfiConverterOptionalFloat.write(value.`size`, buf)
    }
}
