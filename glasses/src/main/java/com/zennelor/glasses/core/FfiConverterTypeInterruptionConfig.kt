/*
 * Serializes InterruptionConfig to and from a ByteBuffer as four unsigned ints in a fixed order:
 * minDurationMs, minWords, backchannelWindowMs, then backchannelOverrideDurationMs.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeInterruptionConfig: FfiConverterRustBuffer<InterruptionConfig> {
    override fun read(buf: ByteBuffer): InterruptionConfig {
        return InterruptionConfig(
            minDurationMs = FfiConverterUInt.read(buf),
            minWords = FfiConverterUInt.read(buf),
            backchannelWindowMs = FfiConverterUInt.read(buf),
            backchannelOverrideDurationMs = FfiConverterUInt.read(buf),
        )
    }

    /**
     * The size is the sum of the four fields' sizes, so a buffer sized from it fits exactly what
     * write puts in.
     */
    override fun allocationSize(value: InterruptionConfig) = (
            FfiConverterUInt.allocationSize(value.minDurationMs) +
            FfiConverterUInt.allocationSize(value.minWords) +
            FfiConverterUInt.allocationSize(value.backchannelWindowMs) +
            FfiConverterUInt.allocationSize(value.backchannelOverrideDurationMs)
    )

    /**
     * The field order here must match read, or two values would silently trade places on the other
     * side.
     */
    override fun write(value: InterruptionConfig, buf: ByteBuffer) {
        FfiConverterUInt.write(value.minDurationMs, buf)
        FfiConverterUInt.write(value.minWords, buf)
        FfiConverterUInt.write(value.backchannelWindowMs, buf)
        FfiConverterUInt.write(value.backchannelOverrideDurationMs, buf)
    }
}
