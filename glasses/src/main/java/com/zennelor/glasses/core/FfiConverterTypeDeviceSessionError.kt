package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeDeviceSessionError: FfiConverterRustBuffer<DeviceSessionError> {
    override fun read(buf: ByteBuffer): DeviceSessionError {
        return when(buf.getInt()) {
            1 -> DeviceSessionError.NoEligibleDevice
            // PlatformError reads code then message. Since both are strings, a mismatched order
            // would swap them rather than throw.
            2 -> DeviceSessionError.PlatformError(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * NoEligibleDevice takes just the 4-byte tag. PlatformError adds the sizes of both strings.
     */
    override fun allocationSize(value: DeviceSessionError) = when(value) {
        is DeviceSessionError.NoEligibleDevice -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is DeviceSessionError.PlatformError -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.`code`)
                + FfiConverterString.allocationSize(value.`message`)
            )
        }
    }

    override fun write(value: DeviceSessionError, buf: ByteBuffer) {
        when(value) {
            is DeviceSessionError.NoEligibleDevice -> {
                buf.putInt(1)
                Unit
            }
            is DeviceSessionError.PlatformError -> {
                // Tag 2 must precede code and message in the same order read consumes them.
                buf.putInt(2)
                FfiConverterString.write(value.`code`, buf)
                FfiConverterString.write(value.`message`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
