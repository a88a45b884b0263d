/*
 * Encodes ThermalSeverity as a fixed 4-byte Int holding ordinal plus one, and decodes it by
 * subtracting one.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeThermalSeverity : FfiConverterRustBuffer<ThermalSeverity> {
    override fun read(buf: ByteBuffer) = try {
        // Values below 1 or above the constant count fail the lookup and become RuntimeException.
        ThermalSeverity.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ThermalSeverity) = 4UL

    override fun write(value: ThermalSeverity, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
