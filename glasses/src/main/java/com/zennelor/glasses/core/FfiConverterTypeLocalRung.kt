/*
 * Serializes LocalRung as modelId, requiredMb, autoEligible and weightsPresent, in that order,
 * through the primitive converters.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeLocalRung: FfiConverterRustBuffer<LocalRung> {
    override fun read(buf: ByteBuffer): LocalRung {
        return LocalRung(
            modelId = FfiConverterString.read(buf),
            requiredMb = FfiConverterULong.read(buf),
            autoEligible = FfiConverterBoolean.read(buf),
            weightsPresent = FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The size sums the four fields, so the buffer matches what write produces.
     */
    override fun allocationSize(value: LocalRung) = (
            FfiConverterString.allocationSize(value.modelId) +
            FfiConverterULong.allocationSize(value.requiredMb) +
            FfiConverterBoolean.allocationSize(value.autoEligible) +
            FfiConverterBoolean.allocationSize(value.weightsPresent)
    )

    override fun write(value: LocalRung, buf: ByteBuffer) {
        FfiConverterString.write(value.modelId, buf)
        FfiConverterULong.write(value.requiredMb, buf)
        FfiConverterBoolean.write(value.autoEligible, buf)
        FfiConverterBoolean.write(value.weightsPresent, buf)
    }
}
