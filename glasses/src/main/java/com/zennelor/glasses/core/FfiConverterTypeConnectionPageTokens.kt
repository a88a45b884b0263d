/*
 * Encodes ConnectionPageTokens as an Int schemaVersion, a Boolean unknownSchema flag, then four
 * token groups for sections, colors, typography and shapes. Each group is passed to its matching
 * Optional converter. read, allocationSize and write walk the fields in the same order, so adding
 * or moving a field means changing all three together.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeConnectionPageTokens: FfiConverterRustBuffer<ConnectionPageTokens> {
    override fun read(buf: ByteBuffer): ConnectionPageTokens {
        // The arguments are positional, so their order must match both the constructor's
        // parameters and the order in which write emits the fields.
        return ConnectionPageTokens(
            FfiConverterInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypePageSectionTokens.read(buf),
            FfiConverterOptionalTypePageColorTokens.read(buf),
            FfiConverterOptionalTypePageTypographyTokens.read(buf),
            FfiConverterOptionalTypePageShapeTokens.read(buf),
        )
    }

    /**
     * The total is the per-field sizes added up, and it must cover every byte that write emits.
     */
    override fun allocationSize(value: ConnectionPageTokens) = (
            FfiConverterInt.allocationSize(value.`schemaVersion`) +
            FfiConverterBoolean.allocationSize(value.`unknownSchema`) +
            FfiConverterOptionalTypePageSectionTokens.allocationSize(value.`sections`) +
            FfiConverterOptionalTypePageColorTokens.allocationSize(value.`colors`) +
            FfiConverterOptionalTypePageTypographyTokens.allocationSize(value.`typography`) +
            FfiConverterOptionalTypePageShapeTokens.allocationSize(value.`shapes`)
    )

    override fun write(value: ConnectionPageTokens, buf: ByteBuffer) {
        FfiConverterInt.write(value.`schemaVersion`, buf)
        FfiConverterBoolean.write(value.`unknownSchema`, buf)
        FfiConverterOptionalTypePageSectionTokens.write(value.`sections`, buf)
        FfiConverterOptionalTypePageColorTokens.write(value.`colors`, buf)
        FfiConverterOptionalTypePageTypographyTokens.write(value.`typography`, buf)
        FfiConverterOptionalTypePageShapeTokens.write(value.`shapes`, buf)
    }
}
