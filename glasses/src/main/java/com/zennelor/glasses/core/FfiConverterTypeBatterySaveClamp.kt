/*
 * Serializes BatterySaveClamp as its resolution, frame rate and clamped flag, back to back, with
 * no tag or length.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeBatterySaveClamp: FfiConverterRustBuffer<BatterySaveClamp> {
    override fun read(buf: ByteBuffer): BatterySaveClamp {
        return BatterySaveClamp(
            FfiConverterTypeResolution.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The size is the sum of the three field sizes, so it matches exactly what write emits.
     */
    override fun allocationSize(value: BatterySaveClamp) = (
            FfiConverterTypeResolution.allocationSize(value.`resolution`)
            + FfiConverterInt.allocationSize(value.`frameRate`)
            + FfiConverterBoolean.allocationSize(value.`clamped`)
    )

    override fun write(value: BatterySaveClamp, buf: ByteBuffer) {
        // Read consumes the fields in this same order.
        FfiConverterTypeResolution.write(value.`resolution`, buf)
        FfiConverterInt.write(value.`frameRate`, buf)
        FfiConverterBoolean.write(value.`clamped`, buf)
    }
}
