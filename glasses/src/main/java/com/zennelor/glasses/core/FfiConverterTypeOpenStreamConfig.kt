/*
 * Encodes an OpenStreamConfig as a nested Resolution, written through its own converter, followed
 * by a signed Int frameRate. read, allocationSize and write walk these two fields in the same
 * order, so a round trip rebuilds an equal config.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeOpenStreamConfig: FfiConverterRustBuffer<OpenStreamConfig> {
    override fun read(buf: ByteBuffer): OpenStreamConfig {
        return OpenStreamConfig(
            FfiConverterTypeResolution.read(buf),
            FfiConverterInt.read(buf),
        )
    }

    override fun allocationSize(value: OpenStreamConfig) = (
            FfiConverterTypeResolution.allocationSize(value.`resolution`) +
            FfiConverterInt.allocationSize(value.`frameRate`)
    )

    override fun write(value: OpenStreamConfig, buf: ByteBuffer) {
        FfiConverterTypeResolution.write(value.`resolution`, buf)
        FfiConverterInt.write(value.`frameRate`, buf)
    }
}
