/*
 * Encodes ClientMetadata into a ByteBuffer and decodes it back, field by field: sdk, sdkVersion
 * and platform as strings, then reachableVendors as a string sequence. read, write and
 * allocationSize must keep this same order, since the bytes carry no field names.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeClientMetadata: FfiConverterRustBuffer<ClientMetadata> {
    override fun read(buf: ByteBuffer): ClientMetadata {
        return ClientMetadata(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    /**
     * The byte count is the sum of each field's own encoded size.
     */
    override fun allocationSize(value: ClientMetadata) = (
            FfiConverterString.allocationSize(value.`sdk`) +
            FfiConverterString.allocationSize(value.`sdkVersion`) +
            FfiConverterString.allocationSize(value.`platform`) +
            FfiConverterSequenceString.allocationSize(value.`reachableVendors`)
    )

    override fun write(value: ClientMetadata, buf: ByteBuffer) {
        FfiConverterString.write(value.`sdk`, buf)
        FfiConverterString.write(value.`sdkVersion`, buf)
        FfiConverterString.write(value.`platform`, buf)
        FfiConverterSequenceString.write(value.`reachableVendors`, buf)
    }
}
