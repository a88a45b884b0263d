/*
 * Serializes a BrowserSimConfig to and from a ByteBuffer as six fields in a fixed order: client
 * metadata, initial session URL, pending mode, device install id, pending base URL and host app
 * package name. read, allocationSize and write must all keep that same order, because each field
 * starts where the previous one ended.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeBrowserSimConfig : FfiConverterRustBuffer<BrowserSimConfig> {
    override fun read(buf: ByteBuffer): BrowserSimConfig {
        // Arguments are positional, so their order must also match the BrowserSimConfig
        // constructor, and each read moves the buffer position forward.
        return BrowserSimConfig(
            FfiConverterTypeClientMetadata.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: BrowserSimConfig) = run {
        FfiConverterTypeClientMetadata.allocationSize(value.`clientMetadata`) +
            FfiConverterOptionalString.allocationSize(value.`initialSessionUrl`) +
            FfiConverterBoolean.allocationSize(value.`pendingMode`) +
            FfiConverterOptionalString.allocationSize(value.`deviceInstallId`) +
            FfiConverterString.allocationSize(value.`pendingBaseUrl`) +
            FfiConverterOptionalString.allocationSize(value.`hostAppPackageName`)
    }

    override fun write(value: BrowserSimConfig, buf: ByteBuffer) {
        FfiConverterTypeClientMetadata.write(value.`clientMetadata`, buf)
        FfiConverterOptionalString.write(value.`initialSessionUrl`, buf)
        FfiConverterBoolean.write(value.`pendingMode`, buf)
        FfiConverterOptionalString.write(value.`deviceInstallId`, buf)
        FfiConverterString.write(value.`pendingBaseUrl`, buf)
        FfiConverterOptionalString.write(value.`hostAppPackageName`, buf)
    }
}
