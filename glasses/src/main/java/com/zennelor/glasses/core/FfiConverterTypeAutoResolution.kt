package com.zennelor.glasses.core

import java.nio.ByteBuffer

/**
 * Tagged union: a 4-byte variant tag (1 = Local, 2 = Cloud) is followed by that variant's fields
 * in declaration order. read, write and allocationSize must all agree on this layout.
 */
object FfiConverterTypeAutoResolution: FfiConverterRustBuffer<AutoResolution> {
    override fun read(buf: ByteBuffer): AutoResolution {
        // Any tag other than 1 or 2 throws, and the tag has already been consumed from the buffer.
        return when(buf.getInt()) {
            1 -> AutoResolution.Local(
                FfiConverterString.read(buf),
                )
            // Cloud is read as reason first, then the optional download target, matching the order
            // in write.
            2 -> AutoResolution.Cloud(
                FfiConverterTypeCloudFallbackReason.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: AutoResolution) = when(value) {
        is AutoResolution.Local -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.modelId)
            )
        }
        is AutoResolution.Cloud -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterTypeCloudFallbackReason.allocationSize(value.reason)
                + FfiConverterOptionalString.allocationSize(value.downloadTarget)
            )
        }
    }

    override fun write(value: AutoResolution, buf: ByteBuffer) {
        when(value) {
            is AutoResolution.Local -> {
                buf.putInt(1)
                FfiConverterString.write(value.modelId, buf)
                Unit
            }
            is AutoResolution.Cloud -> {
                buf.putInt(2)
                FfiConverterTypeCloudFallbackReason.write(value.reason, buf)
                FfiConverterOptionalString.write(value.downloadTarget, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
