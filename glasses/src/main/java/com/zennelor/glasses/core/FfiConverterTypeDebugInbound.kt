package com.zennelor.glasses.core

import java.nio.ByteBuffer

/**
 * Each variant goes on the wire as a 4-byte Int tag, numbered from 1, followed by its fields.
 */
public object FfiConverterTypeDebugInbound: FfiConverterRustBuffer<DebugInbound> {
    override fun read(buf: ByteBuffer): DebugInbound {
        // Any tag other than 1, 2 or 3 throws, so both sides must agree on this numbering.
        return when(buf.getInt()) {
            1 -> DebugInbound.Ignore
            2 -> DebugInbound.Ack
            // Only Inject carries data: its label string follows the tag.
            3 -> DebugInbound.Inject(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: DebugInbound) = when(value) {
        is DebugInbound.Ignore -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is DebugInbound.Ack -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is DebugInbound.Inject -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.`label`)
            )
        }
    }

    override fun write(value: DebugInbound, buf: ByteBuffer) {
        when(value) {
            is DebugInbound.Ignore -> {
                buf.putInt(1)
                Unit
            }
            is DebugInbound.Ack -> {
                buf.putInt(2)
                Unit
            }
            is DebugInbound.Inject -> {
                // The tags here must mirror read: Inject is 3, then its label.
                buf.putInt(3)
                FfiConverterString.write(value.`label`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
