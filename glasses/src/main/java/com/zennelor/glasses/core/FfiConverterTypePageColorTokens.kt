/*
 * Encodes PageColorTokens as eleven optional unsigned ints, one per colour slot from primary to
 * divider, each handled by FfiConverterOptionalUInt. read, allocationSize and write walk the
 * fields in the same fixed order, and that position is the only thing linking each value in the
 * buffer to its field.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

internal object FfiConverterTypePageColorTokens: FfiConverterRustBuffer<PageColorTokens> {
    override fun read(buf: ByteBuffer): PageColorTokens {
        // Positional arguments fill the constructor in order, and all eleven have the same type,
        // so the compiler cannot catch a misordering; this sequence must match write's field order
        // or values land in the wrong slots, for example a stored accent read back as another
        // colour.
        return PageColorTokens(
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalUInt.read(buf),
        )
    }

    /**
     * Every field is sized whether or not it is null, so the total covers exactly what write puts
     * out.
     */
    override fun allocationSize(value: PageColorTokens): ULong = (
            FfiConverterOptionalUInt.allocationSize(value.`primary`)
                    + FfiConverterOptionalUInt.allocationSize(value.`surface`)
                    + FfiConverterOptionalUInt.allocationSize(value.`surfaceVariant`)
                    + FfiConverterOptionalUInt.allocationSize(value.`onSurface`)
                    + FfiConverterOptionalUInt.allocationSize(value.`onSurfaceSecondary`)
                    + FfiConverterOptionalUInt.allocationSize(value.`onSurfaceMuted`)
                    + FfiConverterOptionalUInt.allocationSize(value.`accent`)
                    + FfiConverterOptionalUInt.allocationSize(value.`success`)
                    + FfiConverterOptionalUInt.allocationSize(value.`warning`)
                    + FfiConverterOptionalUInt.allocationSize(value.`error`)
                    + FfiConverterOptionalUInt.allocationSize(value.`divider`)
            )

    override fun write(
        value: PageColorTokens,
        buf: ByteBuffer,
    ) {
            // Same order as read and allocationSize; adding or moving a colour means changing all
            // three.
            FfiConverterOptionalUInt.write(value.`primary`, buf)
            FfiConverterOptionalUInt.write(value.`surface`, buf)
            FfiConverterOptionalUInt.write(value.`surfaceVariant`, buf)
            FfiConverterOptionalUInt.write(value.`onSurface`, buf)
            FfiConverterOptionalUInt.write(value.`onSurfaceSecondary`, buf)
            FfiConverterOptionalUInt.write(value.`onSurfaceMuted`, buf)
            FfiConverterOptionalUInt.write(value.`accent`, buf)
            FfiConverterOptionalUInt.write(value.`success`, buf)
            FfiConverterOptionalUInt.write(value.`warning`, buf)
            FfiConverterOptionalUInt.write(value.`error`, buf)
            FfiConverterOptionalUInt.write(value.`divider`, buf)
    }
}
