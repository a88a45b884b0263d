/*
 * Converts a GatewayAuthHeader to and from a ByteBuffer as two strings, name first, then value.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeGatewayAuthHeader : FfiConverterRustBuffer<GatewayAuthHeader> {
    /**
     * Fields must be read in the same order write puts them; otherwise name and value would be
     * swapped.
     */
    override fun read(buf: ByteBuffer): GatewayAuthHeader =
        GatewayAuthHeader(
            name =
                FfiConverterString.read(
                    buf,
                ),
            value =
                FfiConverterString.read(
                    buf,
                ),
        )

    /**
     * The size is the sum of both encoded string sizes.
     */
    override fun allocationSize(value: GatewayAuthHeader) = (
        FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.value)
    )

    override fun write(value: GatewayAuthHeader, buf: ByteBuffer) {
        FfiConverterString.write(value.name, buf)
        FfiConverterString.write(value.value, buf)
    }
}
