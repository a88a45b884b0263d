/*
 * Encodes each ActiveState variant as an Int tag followed by the device and one variant-specific
 * field, each passed to its own converter; read, allocationSize and write must agree on the tag
 * numbers and the field order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** Tags: 1 Connected, 2 SessionActive, 3 StreamActive; each carries the device first. */
public object FfiConverterTypeActiveState : FfiConverterRustBuffer<ActiveState> {
    /**
     * Fields are read in constructor argument order, left to right, so swapping the arguments
     * would misread the buffer.
     */
    override fun read(buf: ByteBuffer): ActiveState = when (buf.getInt()) {
        1 -> ActiveState.Connected(FfiConverterTypeDeviceInfo.read(buf), FfiConverterTypeCameraStatus.read(buf))
        2 -> ActiveState.SessionActive(FfiConverterTypeDeviceInfo.read(buf), FfiConverterTypeSessionPhase.read(buf))
        3 -> ActiveState.StreamActive(FfiConverterTypeDeviceInfo.read(buf), FfiConverterTypeStreamConfig.read(buf))
        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
    }

    /**
     * Four bytes for the tag, plus the device, plus the variant's second field.
     */
    override fun allocationSize(value: ActiveState) = when (value) {
        is ActiveState.Connected -> 4UL + FfiConverterTypeDeviceInfo.allocationSize(value.device) +
            FfiConverterTypeCameraStatus.allocationSize(value.camera)
        is ActiveState.SessionActive -> 4UL + FfiConverterTypeDeviceInfo.allocationSize(value.device) +
            FfiConverterTypeSessionPhase.allocationSize(value.session)
        is ActiveState.StreamActive -> 4UL + FfiConverterTypeDeviceInfo.allocationSize(value.device) +
            FfiConverterTypeStreamConfig.allocationSize(value.stream)
    }

    /**
     * The tags written here must match the cases in read, and a new variant needs a branch in all
     * three methods.
     */
    override fun write(value: ActiveState, buf: ByteBuffer) {
        when (value) {
            is ActiveState.Connected -> {
                buf.putInt(1)
                FfiConverterTypeDeviceInfo.write(value.device, buf)
                FfiConverterTypeCameraStatus.write(value.camera, buf)
            }
            is ActiveState.SessionActive -> {
                buf.putInt(2)
                FfiConverterTypeDeviceInfo.write(value.device, buf)
                FfiConverterTypeSessionPhase.write(value.session, buf)
            }
            is ActiveState.StreamActive -> {
                buf.putInt(3)
                FfiConverterTypeDeviceInfo.write(value.device, buf)
                FfiConverterTypeStreamConfig.write(value.stream, buf)
            }
        }
    }
}
