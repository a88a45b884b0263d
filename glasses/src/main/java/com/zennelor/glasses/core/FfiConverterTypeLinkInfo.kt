/*
 * Serializes LinkInfo as mtu, then the audio-output flag, then an optional name, using the
 * matching primitive converters in the same order for reading, sizing and writing.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeLinkInfo: FfiConverterRustBuffer<LinkInfo> {
    override fun read(buf: ByteBuffer): LinkInfo {
        return LinkInfo(
            mtu = FfiConverterUShort.read(buf),
            hasAudioOut = FfiConverterBoolean.read(buf),
            name = FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: LinkInfo) = (
            FfiConverterUShort.allocationSize(value.mtu) +
            FfiConverterBoolean.allocationSize(value.hasAudioOut) +
            FfiConverterOptionalString.allocationSize(value.name)
    )

    /**
     * Writing must follow the same field order as read, or mtu and the flag would be misread.
     */
    override fun write(value: LinkInfo, buf: ByteBuffer) {
        FfiConverterUShort.write(value.mtu, buf)
        FfiConverterBoolean.write(value.hasAudioOut, buf)
        FfiConverterOptionalString.write(value.name, buf)
    }
}
