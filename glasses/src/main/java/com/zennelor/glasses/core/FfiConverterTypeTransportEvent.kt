/*
 * Converts TransportEvent values to and from a byte buffer. Each variant is a 4-byte integer tag
 * from 1 to 6, followed by its fields in declaration order, and each field goes through the
 * converter for its own type. read dispatches on the tag. allocationSize adds the tag to the field
 * sizes so a caller can size the buffer before write, and write emits the same tag and fields. All
 * three methods must list each variant's fields in the same order and with the same types, or
 * bytes written on one side are misread on the other.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeTransportEvent: FfiConverterRustBuffer<TransportEvent> {
    override fun read(buf: ByteBuffer): TransportEvent {
        // The tag is consumed first, so the buffer position must sit at the start of an event.
        // Each branch then reads its fields in place, advancing the position by exactly what write
        // emitted. An unknown tag such as 0 or 7 throws, leaving the position just past the tag.
        return when(buf.getInt()) {
            1 -> TransportEvent.StateChanged(
                FfiConverterTypeGlassesState.read(buf),
                )
            2 -> TransportEvent.HardwareAlertEvent(
                FfiConverterTypeHardwareAlert.read(buf),
                )
            3 -> TransportEvent.ErrorEvent(
                FfiConverterTypeTransportError.read(buf),
                )
            4 -> TransportEvent.SimulatorHintChanged(
                FfiConverterOptionalTypeSimulatorHint.read(buf),
                )
            // There are five fields in a fixed order: source, isFinal, textLength, confidence
            // (through the optional converter) and durationMs. Swapping any two here without the
            // same swap in write and allocationSize shifts every later field.
            5 -> TransportEvent.TranscriptEmitted(
                FfiConverterTypeTranscriptSource.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterInt.read(buf),
                FfiConverterOptionalDouble.read(buf),
                FfiConverterLong.read(buf),
                )
            6 -> TransportEvent.CameraStreamStateChanged(
                FfiConverterTypeCameraStreamState.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    // Each variant needs 4 bytes for its tag plus the size of its fields.
    override fun allocationSize(value: TransportEvent) = when(value) {
        is TransportEvent.StateChanged -> {
            (
                4UL
                + FfiConverterTypeGlassesState.allocationSize(value.`state`)
            )
        }
        is TransportEvent.HardwareAlertEvent -> {
            (
                4UL
                + FfiConverterTypeHardwareAlert.allocationSize(value.`alert`)
            )
        }
        is TransportEvent.ErrorEvent -> {
            (
                4UL
                + FfiConverterTypeTransportError.allocationSize(value.`error`)
            )
        }
        is TransportEvent.SimulatorHintChanged -> {
            (
                4UL
                + FfiConverterOptionalTypeSimulatorHint.allocationSize(value.`hint`)
            )
        }
        is TransportEvent.TranscriptEmitted -> {
            (
                4UL
                + FfiConverterTypeTranscriptSource.allocationSize(value.`source`)
                + FfiConverterBoolean.allocationSize(value.`isFinal`)
                + FfiConverterInt.allocationSize(value.`textLength`)
                + FfiConverterOptionalDouble.allocationSize(value.`confidence`)
                + FfiConverterLong.allocationSize(value.`durationMs`)
            )
        }
        is TransportEvent.CameraStreamStateChanged -> {
            (
                4UL
                + FfiConverterTypeCameraStreamState.allocationSize(value.`state`)
            )
        }
    }

    /**
     * Emits the tag and fields that allocationSize counts for each variant. The tag
     * numbers mirror read.
     */
    override fun write(value: TransportEvent, buf: ByteBuffer) {
        when(value) {
            is TransportEvent.StateChanged -> {
                buf.putInt(1)
                FfiConverterTypeGlassesState.write(value.`state`, buf)
                Unit
            }
            is TransportEvent.HardwareAlertEvent -> {
                buf.putInt(2)
                FfiConverterTypeHardwareAlert.write(value.`alert`, buf)
                Unit
            }
            is TransportEvent.ErrorEvent -> {
                buf.putInt(3)
                FfiConverterTypeTransportError.write(value.`error`, buf)
                Unit
            }
            is TransportEvent.SimulatorHintChanged -> {
                buf.putInt(4)
                FfiConverterOptionalTypeSimulatorHint.write(value.`hint`, buf)
                Unit
            }
            is TransportEvent.TranscriptEmitted -> {
                // Writes the tag, then the five fields in the exact order read expects.
                // allocationSize counts the 4-byte tag plus these same five sizes.
                buf.putInt(5)
                FfiConverterTypeTranscriptSource.write(value.`source`, buf)
                FfiConverterBoolean.write(value.`isFinal`, buf)
                FfiConverterInt.write(value.`textLength`, buf)
                FfiConverterOptionalDouble.write(value.`confidence`, buf)
                FfiConverterLong.write(value.`durationMs`, buf)
                Unit
            }
            is TransportEvent.CameraStreamStateChanged -> {
                buf.putInt(6)
                FfiConverterTypeCameraStreamState.write(value.`state`, buf)
                Unit
            }
        }
    }
}
