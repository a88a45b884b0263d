/*
 * Encodes CameraStatus as ordinal plus one in a 4-byte int.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeCameraStatus : FfiConverterRustBuffer<CameraStatus> {
    override fun read(buf: ByteBuffer) =
        try {
            // A stored 0 gives index -1, which throws and is rethrown as RuntimeException.
            CameraStatus.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: CameraStatus) = 4UL

    override fun write(value: CameraStatus, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
