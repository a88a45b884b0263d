/*
 * Serializes the six TransportError variants into a buffer as a 4-byte tag from 1 to 6, followed
 * by that variant's fields. read switches on the tag and rebuilds the variant. allocationSize adds
 * 4 for the tag to the sizes of the variant's fields. write puts the tag first and then the
 * fields, in the order that read consumes them. The tag numbers in write and the branches in read
 * form one table and must stay in step.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeTransportError: FfiConverterRustBuffer<TransportError> {
    override fun read(buf: ByteBuffer): TransportError {

            // Tag 1 is WebsocketClosed (int code, then optional reason), 2 is HandshakeFailed, 3
            // is SchemaMismatch (server version, then client version), 4 is Timeout, 5 is
            // HardwareUnavailable and 6 is PlatformError (code, then message); any other tag
            // throws.
            return when(buf.getInt()) {
            1 -> TransportError.WebsocketClosed(
                FfiConverterInt.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            2 -> TransportError.HandshakeFailed(
                FfiConverterString.read(buf),
                )
            3 -> TransportError.SchemaMismatch(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            // Timeout has no fields, so nothing follows its tag in the buffer.
            4 -> TransportError.Timeout
            5 -> TransportError.HardwareUnavailable(
                FfiConverterString.read(buf),
                )
            6 -> TransportError.PlatformError(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * For example, a Timeout needs exactly 4 bytes, while a SchemaMismatch needs 4 plus the
     * encoded sizes of both version strings.
     */
    override fun allocationSize(value: TransportError) = when(value) {
        is TransportError.WebsocketClosed -> (
            // Size of the Int value
            4UL +
            // Add the fixed size of the value
            FfiConverterInt.allocationSize(value.code) +
            FfiConverterOptionalString.allocationSize(value.reason)
        )
        is TransportError.HandshakeFailed -> (
            // Size of the Int value
            4UL +
            FfiConverterString.allocationSize(value.reason)
        )
        is TransportError.SchemaMismatch -> (
            // Size of the Int value
            4UL +
            FfiConverterString.allocationSize(value.serverVersion) +
            FfiConverterString.allocationSize(value.clientVersion)
        )
        is TransportError.Timeout -> (
            // Size of the Int value
            4UL
        )
        is TransportError.HardwareUnavailable -> (
            // Size of the Int value
            4UL +
            FfiConverterString.allocationSize(value.reason)
        )
        is TransportError.PlatformError -> (
            // Size of the Int value
            4UL +
            FfiConverterString.allocationSize(value.code) +
            FfiConverterString.allocationSize(value.message)
        )
    }

    override fun write(value: TransportError, buf: ByteBuffer) {
        when(value) {
            is TransportError.WebsocketClosed -> {
                buf.putInt(1)
                FfiConverterInt.write(value.code, buf)
                FfiConverterOptionalString.write(value.reason, buf)
                Unit
            }
            is TransportError.HandshakeFailed -> {
                buf.putInt(2)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is TransportError.SchemaMismatch -> {
                buf.putInt(3)
                FfiConverterString.write(value.serverVersion, buf)
                FfiConverterString.write(value.clientVersion, buf)
                Unit
            }
            is TransportError.Timeout -> {
                buf.putInt(4)
                Unit
            }
            is TransportError.HardwareUnavailable -> {
                buf.putInt(5)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is TransportError.PlatformError -> {
                // PlatformError writes code before message. read passes them positionally in that
                // order, so swapping these two lines would swap the strings on decode.
                buf.putInt(6)
                FfiConverterString.write(value.code, buf)
                FfiConverterString.write(value.message, buf)
                Unit
            }
        }
    }
}
