/*
 * Encodes and decodes DisconnectCause as a 4-byte variant tag from 1 to 8, followed by that
 * variant's fields, each handled by its own converter. read, allocationSize and write must agree
 * on tag numbers and field order. A caller sizes a buffer with allocationSize, write fills it, and
 * read consumes the fields in the same sequence. The four plain variants take up only the tag.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeDisconnectCause : FfiConverterRustBuffer<DisconnectCause> {
    override fun read(buf: ByteBuffer): DisconnectCause {
        // The tag is read first, leaving the position at the first field, so each branch reads
        // fields in declaration order; a tag outside 1 to 8 throws.
        return when(buf.getInt()) {
            1 -> DisconnectCause.UserRequested
            2 -> DisconnectCause.DeviceDroppedConnection
            3 -> DisconnectCause.ThermalCritical
            4 -> DisconnectCause.HingesClosed
            // Reads the reason, then the optional detail, matching the writes in the tag 5 branch
            // of write.
            5 -> DisconnectCause.SimulatorSessionExpired(
                FfiConverterTypeSessionExpireReason.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            6 -> DisconnectCause.SimulatorBrowserClosed(
                FfiConverterString.read(buf),
                )
            // Tag 7 is followed by eventsLimit and then the upgradeUrl string.
            7 -> DisconnectCause.SimulatorMeterExhausted(
                FfiConverterInt.read(buf),
                FfiConverterString.read(buf),
                )
            8 -> DisconnectCause.TransportFailure(
                FfiConverterTypeTransportError.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Gives the bytes write will emit, so a buffer sized from it is not overrun; HingesClosed, for
     * example, gives 4.
     */
    override fun allocationSize(value: DisconnectCause) = when(value) {
        is DisconnectCause.UserRequested -> 4UL

        is DisconnectCause.DeviceDroppedConnection -> 4UL

        is DisconnectCause.ThermalCritical -> 4UL

        is DisconnectCause.HingesClosed -> 4UL

        is DisconnectCause.SimulatorSessionExpired -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL +
                FfiConverterTypeSessionExpireReason.allocationSize(value.reason) +
                FfiConverterOptionalString.allocationSize(value.detail)
            )
        }

        is DisconnectCause.SimulatorBrowserClosed -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL +
                FfiConverterString.allocationSize(value.reason)
            )
        }

        is DisconnectCause.SimulatorMeterExhausted -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL +
                FfiConverterInt.allocationSize(value.eventsLimit) +
                FfiConverterString.allocationSize(value.upgradeUrl)
            )
        }

        is DisconnectCause.TransportFailure -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL +
                FfiConverterTypeTransportError.allocationSize(value.cause)
            )
        }
    }

    /**
     * Emits the same tag numbers that read maps back, then each field in the order read expects.
     */
    override fun write(value: DisconnectCause, buf: ByteBuffer) {
        when(value) {
            is DisconnectCause.UserRequested -> {
                buf.putInt(1)
                Unit
            }

            is DisconnectCause.DeviceDroppedConnection -> {
                buf.putInt(2)
                Unit
            }

            is DisconnectCause.ThermalCritical -> {
                buf.putInt(3)
                Unit
            }

            is DisconnectCause.HingesClosed -> {
                buf.putInt(4)
                Unit
            }

            is DisconnectCause.SimulatorSessionExpired -> {
                buf.putInt(5)
                FfiConverterTypeSessionExpireReason.write(value.reason, buf)
                // Detail follows reason; swapping these would leave read decoding the wrong field.
                FfiConverterOptionalString.write(value.detail, buf)
                Unit
            }

            is DisconnectCause.SimulatorBrowserClosed -> {
                buf.putInt(6)
                FfiConverterString.write(value.reason, buf)
                Unit
            }

            is DisconnectCause.SimulatorMeterExhausted -> {
                buf.putInt(7)
                FfiConverterInt.write(value.eventsLimit, buf)
                FfiConverterString.write(value.upgradeUrl, buf)
                Unit
            }

            is DisconnectCause.TransportFailure -> {
                buf.putInt(8)
                // The nested TransportError encoding follows the tag directly and completes this
                // variant.
                FfiConverterTypeTransportError.write(value.cause, buf)
                Unit
            }
        }
    }
}
