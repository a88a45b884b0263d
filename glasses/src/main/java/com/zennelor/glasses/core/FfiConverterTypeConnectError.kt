package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeConnectError : FfiConverterRustBuffer<ConnectError> {
    override fun read(buf: ByteBuffer): ConnectError {
        // The variant tag is 1-based and must match the numbers used in write. Only
        // TransportFailure carries a payload: code, then message.
        return when(buf.getInt()) {
            1 -> ConnectError.NoDeviceAvailable
            2 -> ConnectError.PermissionDenied
            3 -> ConnectError.PairingFailed
            4 -> ConnectError.RegistrationRequired
            5 -> ConnectError.TransportFailure(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each case is the 4-byte tag plus its fields. Unit variants take exactly 4 bytes, and
     * TransportFailure adds both string sizes.
     */
    override fun allocationSize(value: ConnectError): ULong {
        return when(value) {
            is ConnectError.NoDeviceAvailable -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is ConnectError.PermissionDenied -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is ConnectError.PairingFailed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is ConnectError.RegistrationRequired -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is ConnectError.TransportFailure -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`code`)
                + FfiConverterString.allocationSize(value.`message`)
            )
        }
    }

    override fun write(value: ConnectError, buf: ByteBuffer) {
        when(value) {
            is ConnectError.NoDeviceAvailable -> {
                // Tags mirror read. Changing a number here alone makes read return the wrong
                // variant or throw.
                buf.putInt(1)
                Unit
            }
            is ConnectError.PermissionDenied -> {
                buf.putInt(2)
                Unit
            }
            is ConnectError.PairingFailed -> {
                buf.putInt(3)
                Unit
            }
            is ConnectError.RegistrationRequired -> {
                buf.putInt(4)
                Unit
            }
            is ConnectError.TransportFailure -> {
                buf.putInt(5)
                // Code is written before message, the order read expects.
                FfiConverterString.write(value.`code`, buf)
                FfiConverterString.write(value.`message`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
