/*
 * Moves a RealtimeToolDef list through a byte buffer: write puts the count and then each
 * definition, and read takes the count and rebuilds that many definitions.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeRealtimeToolDef: FfiConverterRustBuffer<List<RealtimeToolDef>> {
    override fun read(buf: ByteBuffer): List<RealtimeToolDef> {
        val len = buf.getInt()
        // Elements are read in index order, so each call moves buf past one whole RealtimeToolDef
        // before the next call starts.
        return List<RealtimeToolDef>(len) {
            FfiConverterTypeRealtimeToolDef.read(buf)
        }
    }

    override fun allocationSize(value: List<RealtimeToolDef>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeRealtimeToolDef.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<RealtimeToolDef>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeRealtimeToolDef.write(it, buf)
        }
    }
}
