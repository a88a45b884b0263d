package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeZennelorError : FfiConverterRustBuffer<ZennelorError> {
    /**
     * Reads a 4-byte variant tag, then that variant's single field. Tags 1 to 5 must stay paired
     * with the numbers write uses.
     */
    override fun read(buf: ByteBuffer): ZennelorError {

        // A tag outside 1 to 5 throws with no cause attached, unlike the plain enum converters.
        return when (buf.getInt()) {
            1 -> ZennelorError.Connect(
                FfiConverterTypeConnectError.read(buf),
            )
            2 -> ZennelorError.Capture(
                FfiConverterTypeCaptureError.read(buf),
            )
            3 -> ZennelorError.Audio(
                FfiConverterTypeAudioError.read(buf),
            )
            4 -> ZennelorError.Transport(
                FfiConverterTypeTransportError.read(buf),
            )
            5 -> ZennelorError.Unexpected(
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Must equal the bytes write produces for the same value: 4 for the tag plus the size of the
     * inner field.
     */
    override fun allocationSize(value: ZennelorError) =
        when (value) {
            is ZennelorError.Connect -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterTypeConnectError.allocationSize(value.inner)
                )
            )
            is ZennelorError.Capture -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterTypeCaptureError.allocationSize(value.inner)
                )
            )
            is ZennelorError.Audio -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterTypeAudioError.allocationSize(value.inner)
                )
            )
            is ZennelorError.Transport -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterTypeTransportError.allocationSize(value.inner)
                )
            )
            is ZennelorError.Unexpected -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterString.allocationSize(value.message)
                )
            )
        }

    override fun write(value: ZennelorError, buf: ByteBuffer) {
        when (value) {
            is ZennelorError.Connect -> {
                // The tag goes before the payload because read consumes them in that order.
                buf.putInt(1)
                FfiConverterTypeConnectError.write(value.inner, buf)
                Unit
            }
            is ZennelorError.Capture -> {
                buf.putInt(2)
                FfiConverterTypeCaptureError.write(value.inner, buf)
                Unit
            }
            is ZennelorError.Audio -> {
                buf.putInt(3)
                FfiConverterTypeAudioError.write(value.inner, buf)
                Unit
            }
            is ZennelorError.Transport -> {
                buf.putInt(4)
                FfiConverterTypeTransportError.write(value.inner, buf)
                Unit
            }
            is ZennelorError.Unexpected -> {
                buf.putInt(5)
                // Unexpected carries only a message string, written with the same converter that
                // read uses.
                FfiConverterString.write(value.message, buf)
                Unit
            }
        }
    }
}
