/*
 * Converts RealtimeTurnDetection values to and from a ByteBuffer as a 4-byte variant tag followed
 * by that variant's fields. read, allocationSize and write must agree on tags and field order.
 * write emits tag 1 then threshold, prefixPaddingMs and silenceDurationMs for ServerVad, or tag 2
 * alone for SemanticVad, and read consumes them back in the same sequence.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeRealtimeTurnDetection : FfiConverterRustBuffer<RealtimeTurnDetection>{
    override fun read(buf: ByteBuffer): RealtimeTurnDetection {
        // Tags are 1-based; any other value, such as 0 or 3, throws instead of being decoded as
        // some variant.
        return when(buf.getInt()) {
            // These three reads must stay in the same order as the three writes in write, since
            // nothing in the buffer marks where one field ends.
            1 -> RealtimeTurnDetection.ServerVad(
                FfiConverterDouble.read(buf),
                FfiConverterInt.read(buf),
                FfiConverterInt.read(buf),
                )
            2 -> RealtimeTurnDetection.SemanticVad
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * The size is 4 bytes for the tag plus each field's own size, so SemanticVad, which has no
     * fields, needs only 4.
     */
    override fun allocationSize(value: RealtimeTurnDetection) = when(value) {
        is RealtimeTurnDetection.ServerVad -> {
            (
                4UL
                + FfiConverterDouble.allocationSize(value.threshold)
                + FfiConverterInt.allocationSize(value.prefixPaddingMs)
                + FfiConverterInt.allocationSize(value.silenceDurationMs)
            )
        }
        is RealtimeTurnDetection.SemanticVad -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
    }

    override fun write(value: RealtimeTurnDetection, buf: ByteBuffer) {
        when(value) {
            is RealtimeTurnDetection.ServerVad -> {
                buf.putInt(1)
                FfiConverterDouble.write(value.threshold, buf)
                FfiConverterInt.write(value.prefixPaddingMs, buf)
                FfiConverterInt.write(value.silenceDurationMs, buf)
                Unit
            }
            is RealtimeTurnDetection.SemanticVad -> {
                buf.putInt(2)
                Unit
            }
        }
    }


}
