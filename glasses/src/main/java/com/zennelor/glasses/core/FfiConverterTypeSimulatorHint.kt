package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** @suppress */
object FfiConverterTypeSimulatorHint : FfiConverterRustBuffer<SimulatorHint> {
    /**
     * Tags 1 to 8 must match those in write below, and fields are read in exactly the order
     * written. Any other tag throws.
     */
    override fun read(buf: ByteBuffer): SimulatorHint = when (buf.getInt()) {
        1 -> SimulatorHint.AwaitingBrowser(
            FfiConverterString.read(buf),
        )
        2 -> SimulatorHint.BrowserMissing(
            FfiConverterString.read(buf),
        )
        3 -> SimulatorHint.BrowserReconnected
        4 -> SimulatorHint.HardwareUnavailable(
            FfiConverterString.read(buf),
        )
        // Attempt is read before the delay. Swapping them would misread every byte that follows.
        5 -> SimulatorHint.TransportRetrying(
            FfiConverterInt.read(buf),
            FfiConverterLong.read(buf),
        )
        6 -> SimulatorHint.SessionExpired(
            FfiConverterTypeSessionExpireReason.read(buf),
            FfiConverterOptionalString.read(buf),
        )
        7 -> SimulatorHint.ProtocolMismatch(
            FfiConverterString.read(buf),
        )
        8 -> SimulatorHint.AwaitingPair(
            FfiConverterString.read(buf),
            FfiConverterLong.read(buf),
        )
        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
    }

    /**
     * Each size must equal the bytes write emits for the same variant, or the buffer is sized
     * wrong. BrowserReconnected has no fields, so it needs exactly 4 bytes for the tag.
     */
    @Suppress("UNUSED_EXPRESSION")
    override fun allocationSize(value: SimulatorHint) = when(value) {
        is SimulatorHint.AwaitingBrowser -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.sessionUrl)
            )
        }
        is SimulatorHint.BrowserMissing -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
        }
        is SimulatorHint.BrowserReconnected -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is SimulatorHint.HardwareUnavailable -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
        }
        is SimulatorHint.TransportRetrying -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterInt.allocationSize(value.attempt)
                + FfiConverterLong.allocationSize(value.nextDelayMs)
            )
        }
        is SimulatorHint.SessionExpired -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterTypeSessionExpireReason.allocationSize(value.reason)
                + FfiConverterOptionalString.allocationSize(value.detail)
            )
        }
        is SimulatorHint.ProtocolMismatch -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.detail)
            )
        }
        is SimulatorHint.AwaitingPair -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.code)
                + FfiConverterLong.allocationSize(value.expiresAtEpochMs)
            )
        }
    }

    /**
     * Writes the 1-based tag, then each field in declaration order; both must mirror read above.
     * The trailing Unit makes every branch a Unit expression.
     */
    override fun write(value: SimulatorHint, buf: ByteBuffer) {
        when(value) {
            is SimulatorHint.AwaitingBrowser -> {
                buf.putInt(1)
                FfiConverterString.write(value.sessionUrl, buf)
                Unit
            }
            is SimulatorHint.BrowserMissing -> {
                buf.putInt(2)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is SimulatorHint.BrowserReconnected -> {
                // No payload follows this tag, so read returns BrowserReconnected without
                // consuming more bytes.
                buf.putInt(3)
                Unit
            }
            is SimulatorHint.HardwareUnavailable -> {
                buf.putInt(4)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is SimulatorHint.TransportRetrying -> {
                buf.putInt(5)
                FfiConverterInt.write(value.attempt, buf)
                FfiConverterLong.write(value.nextDelayMs, buf)
                Unit
            }
            is SimulatorHint.SessionExpired -> {
                // The reason's own encoding comes before the optional detail, and its converter
                // encodes whether the detail is present.
                buf.putInt(6)
                FfiConverterTypeSessionExpireReason.write(value.reason, buf)
                FfiConverterOptionalString.write(value.detail, buf)
                Unit
            }
            is SimulatorHint.ProtocolMismatch -> {
                buf.putInt(7)
                FfiConverterString.write(value.detail, buf)
                Unit
            }
            is SimulatorHint.AwaitingPair -> {
                // Tag 8 is the highest. A new variant needs a new tag in read, allocationSize and
                // write.
                buf.putInt(8)
                FfiConverterString.write(value.code, buf)
                FfiConverterLong.write(value.expiresAtEpochMs, buf)
                Unit
            }
        }
    }
}
