/*
 * Serializes a StreamConfig by handing each of its three fields (resolution, fps, codec) to that
 * field's own converter. read, write and allocationSize all share this order, so changing it in
 * one method breaks decoding.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeStreamConfig : FfiConverterRustBuffer<StreamConfig> {
    override fun read(buf: ByteBuffer): StreamConfig {
        return StreamConfig(
            FfiConverterTypeResolution.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterTypeCodec.read(buf),
        )
    }

    override fun allocationSize(value: StreamConfig) = (
            FfiConverterTypeResolution.allocationSize(value.`resolution`) +
                    FfiConverterInt.allocationSize(value.`fps`) +
                    FfiConverterTypeCodec.allocationSize(value.`codec`)
            )

    override fun write(value: StreamConfig, buf: ByteBuffer) {
        FfiConverterTypeResolution.write(value.`resolution`, buf)
        // fps goes out as an Int between the resolution bytes and the codec bytes.
        FfiConverterInt.write(value.`fps`, buf)
        FfiConverterTypeCodec.write(value.`codec`, buf)
    }
}
