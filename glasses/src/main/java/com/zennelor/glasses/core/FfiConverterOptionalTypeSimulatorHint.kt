/*
 * Serializes an optional SimulatorHint by prefixing a flag byte, 0 for null and 1 otherwise, and
 * handing any present value to FfiConverterTypeSimulatorHint.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeSimulatorHint: FfiConverterRustBuffer<SimulatorHint?> {
    override fun read(buf: ByteBuffer): SimulatorHint? {
        // Reading consumes the flag first, so the buffer position sits on the hint's encoding
        // before delegating.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeSimulatorHint.read(buf)
    }

    override fun allocationSize(value: SimulatorHint?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeSimulatorHint.allocationSize(value)
        }
    }

    override fun write(value: SimulatorHint?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeSimulatorHint.write(value, buf)
        }
    }
}
