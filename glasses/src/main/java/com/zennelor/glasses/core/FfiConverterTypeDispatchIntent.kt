package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeDispatchIntent: FfiConverterRustBuffer<DispatchIntent> {
    override fun read(buf: ByteBuffer): DispatchIntent {
        // Both variants carry one string id, so the tag alone tells start from cancel, and 1 and 2
        // must stay paired with write.
        return when(buf.getInt()) {
            1 -> DispatchIntent.StartHandler(
                FfiConverterString.read(buf),
                )
            2 -> DispatchIntent.CancelHandler(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Both variants take the same space: a 4-byte tag plus the encoded id.
     */
    override fun allocationSize(value: DispatchIntent) = when(value) {
        is DispatchIntent.StartHandler -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL +
                FfiConverterString.allocationSize(value.id)
            )
        }

        is DispatchIntent.CancelHandler -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL +
                FfiConverterString.allocationSize(value.id)
            )
        }
    }

    override fun write(value: DispatchIntent, buf: ByteBuffer) {
        when(value) {
            is DispatchIntent.StartHandler -> {
                buf.putInt(1)
                FfiConverterString.write(value.id, buf)
                Unit
            }

            is DispatchIntent.CancelHandler -> {
                buf.putInt(2)
                FfiConverterString.write(value.id, buf)
                Unit
            }
        }
    }
}
