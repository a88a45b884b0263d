/*
 * Carries lists of draw items through the buffer as an Int count followed by each item, in the
 * same order for writing and reading.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeDrawItem: FfiConverterRustBuffer<List<DrawItem>> {
    override fun read(buf: ByteBuffer): List<DrawItem> {
        val len = buf.getInt()
        return List<DrawItem>(len) {
            FfiConverterTypeDrawItem.read(buf)
        }
    }

    override fun allocationSize(value: List<DrawItem>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeDrawItem.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<DrawItem>, buf: ByteBuffer) {
        // The count must come before the items, because read takes the list length from these
        // first 4 bytes.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeDrawItem.write(it, buf)
        }
    }
}
