/*
 * Writes and reads a ToggleDefinition list as a four-byte count and then each definition in order;
 * allocationSize adds the four count bytes to the size of every item.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeToggleDefinition: FfiConverterRustBuffer<List<ToggleDefinition>> {
    override fun read(buf: ByteBuffer): List<ToggleDefinition> {
        val len = buf.getInt()
        return List<ToggleDefinition>(len) {
            FfiConverterTypeToggleDefinition.read(buf)
        }
    }

    override fun allocationSize(value: List<ToggleDefinition>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeToggleDefinition.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ToggleDefinition>, buf: ByteBuffer) {
        // An empty list still writes a four-byte count of zero, which read turns back into an
        // empty list.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeToggleDefinition.write(it, buf)
        }
    }
}
