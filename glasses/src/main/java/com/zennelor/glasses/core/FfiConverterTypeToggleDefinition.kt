/*
 * Converts a ToggleDefinition to and from a flat byte buffer by handing each field, in a fixed
 * order, to the converters for strings, the toggle value kind and booleans. read, write and
 * allocationSize all walk the same six fields in the same sequence: key, label, description, icon,
 * kind, defaultValue.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeToggleDefinition: FfiConverterRustBuffer<ToggleDefinition> {
    override fun read(buf: ByteBuffer): ToggleDefinition {
        // The reads are positional, so their order must match both write and the constructor's
        // parameter order; swapping two string reads would silently swap those values.
        return ToggleDefinition(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeToggleValueKind.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: ToggleDefinition) = (
            FfiConverterString.allocationSize(value.key) +
            FfiConverterString.allocationSize(value.label) +
            FfiConverterString.allocationSize(value.description) +
            FfiConverterString.allocationSize(value.icon) +
            FfiConverterTypeToggleValueKind.allocationSize(value.kind) +
            FfiConverterBoolean.allocationSize(value.defaultValue)
    )

    override fun write(value: ToggleDefinition, buf: ByteBuffer) {
            FfiConverterString.write(value.key, buf)
            FfiConverterString.write(value.label, buf)
            FfiConverterString.write(value.description, buf)
            FfiConverterString.write(value.icon, buf)
            FfiConverterTypeToggleValueKind.write(value.kind, buf)
            FfiConverterBoolean.write(value.defaultValue, buf)
    }
}
