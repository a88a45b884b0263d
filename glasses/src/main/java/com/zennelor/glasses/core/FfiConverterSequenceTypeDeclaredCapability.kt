/*
 * Encodes lists of declared capabilities as a count prefix followed by each element, and decodes
 * them with the same layout, using the single-item converter for each element's bytes.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeDeclaredCapability: FfiConverterRustBuffer<List<DeclaredCapability>> {
    override fun read(buf: ByteBuffer): List<DeclaredCapability> {
        val len = buf.getInt()
        return List<DeclaredCapability>(len) {
            FfiConverterTypeDeclaredCapability.read(buf)
        }
    }

    override fun allocationSize(value: List<DeclaredCapability>): ULong {
        // The size matches write: 4 bytes for the count plus the summed sizes of the elements, so
        // an empty list needs exactly 4.
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeDeclaredCapability.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<DeclaredCapability>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeDeclaredCapability.write(it, buf)
        }
    }
}
