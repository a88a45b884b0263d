/*
 * Encodes PageShapeTokens, three optional float corner radii for cards, sections and chips,
 * through FfiConverterOptionalFloat, using the same field order in read, allocationSize and write.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

internal object FfiConverterTypePageShapeTokens: FfiConverterRustBuffer<PageShapeTokens> {
    override fun read(buf: ByteBuffer): PageShapeTokens {
        return PageShapeTokens(
            FfiConverterOptionalFloat.read(buf),
            FfiConverterOptionalFloat.read(buf),
            FfiConverterOptionalFloat.read(buf),
        )
    }

    /**
     * The total is the three fields' sizes added together, and write then emits them in the order
     * read expects: card, then section, then chip.
     */
    override fun allocationSize(value: PageShapeTokens): ULong = (
            FfiConverterOptionalFloat.allocationSize(value.`cardCornerRadius`)
                    + FfiConverterOptionalFloat.allocationSize(value.`sectionCornerRadius`)
                    + FfiConverterOptionalFloat.allocationSize(value.`chipCornerRadius`)
            )

    override fun write(
        value: PageShapeTokens,
        buf: ByteBuffer,
    ) {
            FfiConverterOptionalFloat.write(value.`cardCornerRadius`, buf)
            FfiConverterOptionalFloat.write(value.`sectionCornerRadius`, buf)
            FfiConverterOptionalFloat.write(value.`chipCornerRadius`, buf)
    }
}
