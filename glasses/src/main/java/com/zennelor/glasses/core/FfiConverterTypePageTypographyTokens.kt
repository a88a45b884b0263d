/*
 * Encodes PageTypographyTokens as eight optional text styles, one per label kind from sectionLabel
 * to capabilityName, each delegated to FfiConverterOptionalTypePageTextStyleTokens. read,
 * allocationSize and write share one fixed field order, and that order is the only link between a
 * stored style and its slot.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

internal object FfiConverterTypePageTypographyTokens: FfiConverterRustBuffer<PageTypographyTokens> {
    override fun read(buf: ByteBuffer): PageTypographyTokens {
        // Eight positional reads of the same type, so the compiler cannot catch a misordering;
        // keep this in step with write.
        return PageTypographyTokens(
            FfiConverterOptionalTypePageTextStyleTokens.read(buf),
            FfiConverterOptionalTypePageTextStyleTokens.read(buf),
            FfiConverterOptionalTypePageTextStyleTokens.read(buf),
            FfiConverterOptionalTypePageTextStyleTokens.read(buf),
            FfiConverterOptionalTypePageTextStyleTokens.read(buf),
            FfiConverterOptionalTypePageTextStyleTokens.read(buf),
            FfiConverterOptionalTypePageTextStyleTokens.read(buf),
            FfiConverterOptionalTypePageTextStyleTokens.read(buf),
        )
    }

    /**
     * Summed per value, since each style's size can vary with its contents; null slots are still
     * asked for their size.
     */
    override fun allocationSize(value: PageTypographyTokens): ULong = (
            FfiConverterOptionalTypePageTextStyleTokens.allocationSize(value.`sectionLabel`)
                    + FfiConverterOptionalTypePageTextStyleTokens.allocationSize(value.`statusLabel`)
                    + FfiConverterOptionalTypePageTextStyleTokens.allocationSize(value.`statusSub`)
                    + FfiConverterOptionalTypePageTextStyleTokens.allocationSize(value.`metaLabel`)
                    + FfiConverterOptionalTypePageTextStyleTokens.allocationSize(value.`metaValue`)
                    + FfiConverterOptionalTypePageTextStyleTokens.allocationSize(value.`triggerPhrase`)
                    + FfiConverterOptionalTypePageTextStyleTokens.allocationSize(value.`triggerBadge`)
                    + FfiConverterOptionalTypePageTextStyleTokens.allocationSize(value.`capabilityName`)
            )

    override fun write(
        value: PageTypographyTokens,
        buf: ByteBuffer,
    ) {
            // Swapping, say, metaLabel and metaValue here without changing read would silently
            // exchange those two styles when decoded.
            FfiConverterOptionalTypePageTextStyleTokens.write(value.`sectionLabel`, buf)
            FfiConverterOptionalTypePageTextStyleTokens.write(value.`statusLabel`, buf)
            FfiConverterOptionalTypePageTextStyleTokens.write(value.`statusSub`, buf)
            FfiConverterOptionalTypePageTextStyleTokens.write(value.`metaLabel`, buf)
            FfiConverterOptionalTypePageTextStyleTokens.write(value.`metaValue`, buf)
            FfiConverterOptionalTypePageTextStyleTokens.write(value.`triggerPhrase`, buf)
            FfiConverterOptionalTypePageTextStyleTokens.write(value.`triggerBadge`, buf)
            FfiConverterOptionalTypePageTextStyleTokens.write(value.`capabilityName`, buf)
    }
}
