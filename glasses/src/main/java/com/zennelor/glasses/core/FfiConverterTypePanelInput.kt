/*
 * Encodes a PanelInput as a 4-byte int equal to its ordinal plus one, so the first constant goes
 * over the wire as 1.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** Converter for [PanelInput]. */
public object FfiConverterTypePanelInput: FfiConverterRustBuffer<PanelInput> {
    override fun read(buf: ByteBuffer) = try {
        // A value of 0 gives index -1, which throws and is rethrown as a RuntimeException.
        PanelInput.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: PanelInput) = 4UL

    override fun write(value: PanelInput, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
