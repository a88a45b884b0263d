/*
 * Serializes the HardwareAlert variants to and from a byte buffer: each value starts with a 4-byte
 * int tag from 1 to 7 naming the variant, followed by that variant's fields encoded by their own
 * converters in a fixed order. read, allocationSize and write must agree on tags and field order,
 * because read relies on the tag alone to know which fields follow. A caller sizes the buffer with
 * allocationSize before write fills it.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeHardwareAlert : FfiConverterRustBuffer<HardwareAlert> {
    override fun read(buf: ByteBuffer): HardwareAlert {
        // The tag is consumed first, so a tag outside 1–7 throws RuntimeException after those 4
        // bytes have already been read, leaving the buffer partly advanced.
        return when(buf.getInt()) {
            1 -> HardwareAlert.ThermalWarning(
                FfiConverterTypeThermalSeverity.read(buf),
                )
            // HingesClosed and BatteryLow carry no fields, so the tag alone is their whole
            // encoding.
            2 -> HardwareAlert.HingesClosed
            3 -> HardwareAlert.BatteryLow
            // Fields are passed positionally in the order write emits them: new route, previous
            // route, then reason. Swapping the two route reads would exchange the routes without
            // any error.
            4 -> HardwareAlert.AudioRouteChanged(
                FfiConverterTypeAudioRoute.read(buf),
                FfiConverterTypeAudioRoute.read(buf),
                FfiConverterTypeAudioRouteChangeReason.read(buf),
                )
            // The phone number may be absent, so it goes through the optional-string converter
            // rather than the plain string one.
            5 -> HardwareAlert.IncomingCall(
                FfiConverterTypeCallState.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            6 -> HardwareAlert.AppLifecycleChanged(
                FfiConverterTypeAppLifecycleState.read(buf),
                FfiConverterTypeAppLifecycleState.read(buf),
                )
            // Only the package name is required; title and body are optional strings read in that
            // order.
            7 -> HardwareAlert.PhoneNotificationForwarded(
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Size is 4 bytes for the tag plus each field's own size. For example, BatteryLow needs 4
     * bytes, while ThermalWarning needs 4 plus whatever its severity converter reports.
     */
    override fun allocationSize(value: HardwareAlert) = when(value) {
        is HardwareAlert.ThermalWarning -> {
            (
                4UL
                + FfiConverterTypeThermalSeverity.allocationSize(value.severity)
            )
        }
        is HardwareAlert.HingesClosed -> 4UL
        is HardwareAlert.BatteryLow -> 4UL
        is HardwareAlert.AudioRouteChanged -> {
            (
                4UL
                + FfiConverterTypeAudioRoute.allocationSize(value.newRoute)
                + FfiConverterTypeAudioRoute.allocationSize(value.previousRoute)
                + FfiConverterTypeAudioRouteChangeReason.allocationSize(value.reason)
            )
        }
        is HardwareAlert.IncomingCall -> {
            (
                4UL
                + FfiConverterTypeCallState.allocationSize(value.state)
                + FfiConverterOptionalString.allocationSize(value.phoneNumber)
            )
        }
        is HardwareAlert.AppLifecycleChanged -> {
            (
                4UL
                + FfiConverterTypeAppLifecycleState.allocationSize(value.fromState)
                + FfiConverterTypeAppLifecycleState.allocationSize(value.toState)
            )
        }
        is HardwareAlert.PhoneNotificationForwarded -> {
            (
                4UL
                + FfiConverterString.allocationSize(value.packageName)
                + FfiConverterOptionalString.allocationSize(value.title)
                + FfiConverterOptionalString.allocationSize(value.body)
            )
        }
    }

    /**
     * Writes the tag, then each field in the same order read expects; the buffer must have at
     * least allocationSize(value) bytes remaining.
     */
    override fun write(value: HardwareAlert, buf: ByteBuffer) {
        when(value) {
            is HardwareAlert.ThermalWarning -> {
                buf.putInt(1)
                Unit
                FfiConverterTypeThermalSeverity.write(value.severity, buf)
                Unit
            }
            is HardwareAlert.HingesClosed -> {
                buf.putInt(2)
                Unit
            }
            is HardwareAlert.BatteryLow -> {
                buf.putInt(3)
                Unit
            }
            is HardwareAlert.AudioRouteChanged -> {
                buf.putInt(4)
                Unit
                FfiConverterTypeAudioRoute.write(value.newRoute, buf)
                Unit
                FfiConverterTypeAudioRoute.write(value.previousRoute, buf)
                Unit
                FfiConverterTypeAudioRouteChangeReason.write(value.reason, buf)
                Unit
            }
            is HardwareAlert.IncomingCall -> {
                buf.putInt(5)
                Unit
                FfiConverterTypeCallState.write(value.state, buf)
                Unit
                FfiConverterOptionalString.write(value.phoneNumber, buf)
                Unit
            }
            is HardwareAlert.AppLifecycleChanged -> {
                buf.putInt(6)
                Unit
                FfiConverterTypeAppLifecycleState.write(value.fromState, buf)
                Unit
                FfiConverterTypeAppLifecycleState.write(value.toState, buf)
                Unit
            }
            is HardwareAlert.PhoneNotificationForwarded -> {
                buf.putInt(7)
                Unit
                FfiConverterString.write(value.packageName, buf)
                Unit
                FfiConverterOptionalString.write(value.title, buf)
                Unit
                FfiConverterOptionalString.write(value.body, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
