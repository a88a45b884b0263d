/*
 * Converts a nullable PanelGeometry to and from a byte buffer as a presence flag byte followed by
 * the delegated encoding, so read, write and allocationSize must keep that layout in step.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypePanelGeometry: FfiConverterRustBuffer<PanelGeometry?> {
    override fun read(buf: ByteBuffer): PanelGeometry? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePanelGeometry.read(buf)
    }

    override fun allocationSize(value: PanelGeometry?): ULong {
        if (value == null) {
            // A null costs exactly one byte, the zero flag, with nothing after it.
            return 1UL
        } else {
            return 1UL + FfiConverterTypePanelGeometry.allocationSize(value)
        }
    }

    override fun write(value: PanelGeometry?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypePanelGeometry.write(value, buf)
        }
    }
}
