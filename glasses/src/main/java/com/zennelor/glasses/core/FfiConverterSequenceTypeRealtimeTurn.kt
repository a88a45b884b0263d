/*
 * Serialises a RealtimeTurn list as a four-byte count followed by every turn in order, using
 * FfiConverterTypeRealtimeTurn for each element in both directions.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeRealtimeTurn: FfiConverterRustBuffer<List<RealtimeTurn>> {
    override fun read(buf: ByteBuffer): List<RealtimeTurn> {
        val len = buf.getInt()
        return List<RealtimeTurn>(len) {
            FfiConverterTypeRealtimeTurn.read(buf)
        }
    }

    override fun allocationSize(value: List<RealtimeTurn>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeRealtimeTurn.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<RealtimeTurn>, buf: ByteBuffer) {
        // The count goes first because read needs it to know how many turns follow.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeRealtimeTurn.write(it, buf)
        }
    }
}
