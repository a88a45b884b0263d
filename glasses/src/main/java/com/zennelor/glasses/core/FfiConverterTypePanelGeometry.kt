/*
 * Converts a PanelGeometry record to and from a ByteBuffer by handing each of its seven fields,
 * one after another, to that field's own converter. The buffer holds only the encodings back to
 * back, with no field names or separators. So read, write and allocationSize must all visit the
 * fields in the same order: width, height, unit scale, shape, input, minimum text size, fidelity.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypePanelGeometry: FfiConverterRustBuffer<PanelGeometry> {
    override fun read(buf: ByteBuffer): PanelGeometry {
        // Each nested read moves the buffer position past its own bytes, so argument order here is
        // decode order.
        return PanelGeometry(
            widthPx = FfiConverterUInt.read(buf),
            heightPx = FfiConverterUInt.read(buf),
            unitScale = FfiConverterUInt.read(buf),
            shape = FfiConverterTypePanelShape.read(buf),
            input = FfiConverterTypePanelInput.read(buf),
            minTextPx = FfiConverterUInt.read(buf),
            fidelity = FfiConverterTypeSimulationFidelity.read(buf),
        )
    }

    /**
     * Sums the per-field sizes, where shape and input each count 4 bytes. It must cover exactly
     * the fields write emits so the total matches the bytes written.
     */
    override fun allocationSize(value: PanelGeometry): ULong = (
        FfiConverterUInt.allocationSize(value.widthPx) +
        FfiConverterUInt.allocationSize(value.heightPx) +
        FfiConverterUInt.allocationSize(value.unitScale) +
        FfiConverterTypePanelShape.allocationSize(value.shape) +
        FfiConverterTypePanelInput.allocationSize(value.input) +
        FfiConverterUInt.allocationSize(value.minTextPx) +
        FfiConverterTypeSimulationFidelity.allocationSize(value.fidelity)
    )

    override fun write(value: PanelGeometry, buf: ByteBuffer) {
        FfiConverterUInt.write(value.widthPx, buf)
        FfiConverterUInt.write(value.heightPx, buf)
        FfiConverterUInt.write(value.unitScale, buf)
        FfiConverterTypePanelShape.write(value.shape, buf)
        FfiConverterTypePanelInput.write(value.input, buf)
        FfiConverterUInt.write(value.minTextPx, buf)
        FfiConverterTypeSimulationFidelity.write(value.fidelity, buf)
    }
}
