/*
 * Encodes VoiceHintStats as an eight-byte fired count followed by an optional timestamp that
 * carries its own presence byte.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** Fields in declaration order: firedCount, then the optional lastFiredAtMs. */
public object FfiConverterTypeVoiceHintStats : FfiConverterRustBuffer<VoiceHintStats> {
    override fun read(buf: ByteBuffer): VoiceHintStats = VoiceHintStats(
        FfiConverterLong.read(buf),
        FfiConverterOptionalLong.read(buf),
    )

    /**
     * Nine bytes without a timestamp (8 + 1), seventeen with one (8 + 1 + 8).
     */
    override fun allocationSize(value: VoiceHintStats) =
        FfiConverterLong.allocationSize(value.firedCount) + FfiConverterOptionalLong.allocationSize(value.lastFiredAtMs)

    override fun write(value: VoiceHintStats, buf: ByteBuffer) {
        FfiConverterLong.write(value.firedCount, buf)
        FfiConverterOptionalLong.write(value.lastFiredAtMs, buf)
    }
}
