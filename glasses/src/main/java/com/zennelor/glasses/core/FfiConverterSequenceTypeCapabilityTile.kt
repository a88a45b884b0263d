/*
 * Moves lists of capability tiles through a byte buffer as a 4-byte element count followed by each
 * tile's own encoding, and reads them back in that order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeCapabilityTile: FfiConverterRustBuffer<List<CapabilityTile>> {
    override fun read(buf: ByteBuffer): List<CapabilityTile> {
        val len = buf.getInt()
        return List<CapabilityTile>(len) {
            FfiConverterTypeCapabilityTile.read(buf)
        }
    }

    override fun allocationSize(value: List<CapabilityTile>): ULong {
        // The count takes 4 bytes, so two tiles of 12 bytes each need 28 in total.
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeCapabilityTile.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<CapabilityTile>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeCapabilityTile.write(it, buf)
        }
    }
}
