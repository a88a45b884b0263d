/*
 * Encodes ConnectionSummary as a required headline string followed by an optional help string,
 * reading and writing them in that order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeConnectionSummary: FfiConverterRustBuffer<ConnectionSummary> {
    override fun read(buf: ByteBuffer): ConnectionSummary {
        return ConnectionSummary(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: ConnectionSummary) = (
            FfiConverterString.allocationSize(value.`headline`) +
            FfiConverterOptionalString.allocationSize(value.`help`)
    )

    override fun write(value: ConnectionSummary, buf: ByteBuffer) {
        FfiConverterString.write(value.`headline`, buf)
        // help goes through the optional string converter while headline does not, matching their
        // differing types.
        FfiConverterOptionalString.write(value.`help`, buf)
    }
}
