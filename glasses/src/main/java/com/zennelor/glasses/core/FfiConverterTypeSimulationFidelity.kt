/*
 * Encodes SimulationFidelity as one Int, its ordinal plus 1, and decodes by subtracting 1.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** @suppress */
object FfiConverterTypeSimulationFidelity : FfiConverterRustBuffer<SimulationFidelity> {
    override fun read(buf: ByteBuffer): SimulationFidelity {
        // Reading 1 gives the first constant; 0 or any value past the last raises
        // RuntimeException.
        return try { SimulationFidelity.values()[buf.getInt() - 1] } catch (e: IndexOutOfBoundsException) { throw RuntimeException("invalid enum value, something is very wrong!!", e) }
    }

    override fun allocationSize(value: SimulationFidelity) = 4UL

    override fun write(value: SimulationFidelity, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
