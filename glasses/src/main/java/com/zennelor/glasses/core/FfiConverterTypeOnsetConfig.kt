/*
 * Moves an OnsetConfig through a byte buffer as a Double speechRmsThreshold followed by a UInt
 * hangoverMs. read must consume them in exactly the order write emits them, or both fields would
 * be misread.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeOnsetConfig: FfiConverterRustBuffer<OnsetConfig> {
    override fun read(buf: ByteBuffer): OnsetConfig {
        return OnsetConfig(
            FfiConverterDouble.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: OnsetConfig) = (
            FfiConverterDouble.allocationSize(value.`speechRmsThreshold`) +
            FfiConverterUInt.allocationSize(value.`hangoverMs`)
    )

    override fun write(value: OnsetConfig, buf: ByteBuffer) {
        FfiConverterDouble.write(value.`speechRmsThreshold`, buf)
        FfiConverterUInt.write(value.`hangoverMs`, buf)
    }
}
