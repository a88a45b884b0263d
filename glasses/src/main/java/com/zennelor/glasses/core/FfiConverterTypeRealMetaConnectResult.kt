/*
 * Converts the connect result to and from a byte buffer used across the foreign-function boundary.
 * A 4-byte tag comes first: 1 for Ok and 2 for Err, with Err followed by its error in the error
 * converter's format. Reading dispatches on the tag and throws on any other value.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeRealMetaConnectResult: FfiConverterRustBuffer<RealMetaConnectResult> {
    override fun read(buf: ByteBuffer): RealMetaConnectResult {
        return when(buf.getInt()) {
            1 -> RealMetaConnectResult.Ok
            2 -> RealMetaConnectResult.Err(
                FfiConverterTypeConnectError.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Ok needs only the 4-byte tag, while Err adds the error's own size, so an error taking 12
     * bytes gives 16.
     */
    override fun allocationSize(value: RealMetaConnectResult) = when(value) {
        is RealMetaConnectResult.Ok -> (
            4UL
            )
        is RealMetaConnectResult.Err -> (
            4UL + FfiConverterTypeConnectError.allocationSize(value.`error`)
            )
    }

    override fun write(value: RealMetaConnectResult, buf: ByteBuffer) {
        when(value) {
            is RealMetaConnectResult.Ok -> {
                buf.putInt(1)
                Unit
            }
            is RealMetaConnectResult.Err -> {
                buf.putInt(2)
                FfiConverterTypeConnectError.write(value.`error`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
