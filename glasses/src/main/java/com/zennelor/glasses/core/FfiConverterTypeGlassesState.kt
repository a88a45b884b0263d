package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeGlassesState : FfiConverterRustBuffer<GlassesState> {
    /**
     * Tags 1 and 2 are unit variants with no payload. Tags 3 to 6 are each followed by exactly one
     * field.
     */
    override fun read(buf: ByteBuffer): GlassesState {

        // The tag numbers here and in write must stay paired. Renumbering one side would misread
        // the rest of the buffer.
        return when (buf.getInt()) {
            1 -> GlassesState.NotRegistered
            2 -> GlassesState.Registered
            3 -> GlassesState.DeviceDiscovered(
                FfiConverterString.read(buf),
            )
            4 -> GlassesState.Connecting(
                FfiConverterString.read(buf),
            )
            5 -> GlassesState.Active(
                FfiConverterTypeActiveState.read(buf),
            )
            6 -> GlassesState.Disconnected(
                FfiConverterTypeDisconnectCause.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * NotRegistered and Registered take 4 bytes in total, just the tag. DeviceDiscovered takes 4
     * plus the size FfiConverterString reports for deviceId.
     */
    override fun allocationSize(value: GlassesState) =
        when (value) {
            is GlassesState.NotRegistered -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is GlassesState.Registered -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is GlassesState.DeviceDiscovered -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterString.allocationSize(value.deviceId)
                )
            )
            is GlassesState.Connecting -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterString.allocationSize(value.deviceId)
                )
            )
            is GlassesState.Active -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterTypeActiveState.allocationSize(value.state)
                )
            )
            is GlassesState.Disconnected -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterTypeDisconnectCause.allocationSize(value.cause)
                )
            )
        }

    override fun write(value: GlassesState, buf: ByteBuffer) {
        when (value) {
            is GlassesState.NotRegistered
            -> {
                // No bytes follow this tag, which matches the 4-byte allocationSize.
                buf.putInt(1)
                Unit
            }
            is GlassesState.Registered
            -> {
                buf.putInt(2)
                Unit
            }
            is GlassesState.DeviceDiscovered -> {
                buf.putInt(3)
                // DeviceDiscovered and Connecting share the same layout and differ only in their
                // tag, 3 versus 4.
                FfiConverterString.write(value.deviceId, buf)
                Unit
            }
            is GlassesState.Connecting -> {
                buf.putInt(4)
                FfiConverterString.write(value.deviceId, buf)
                Unit
            }
            is GlassesState.Active -> {
                buf.putInt(5)
                FfiConverterTypeActiveState.write(value.state, buf)
                Unit
            }
            is GlassesState.Disconnected -> {
                buf.putInt(6)
                FfiConverterTypeDisconnectCause.write(value.cause, buf)
                Unit
            }
        }
    }
}
