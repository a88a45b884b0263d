/*
 * Encodes a LocalRung list as a four-byte count, then each rung written by
 * FfiConverterTypeLocalRung, and decodes it back in that same order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeLocalRung: FfiConverterRustBuffer<List<LocalRung>> {
    override fun read(buf: ByteBuffer): List<LocalRung> {
        val len = buf.getInt()
        return List<LocalRung>(len) {
            FfiConverterTypeLocalRung.read(buf)
        }
    }

    override fun allocationSize(value: List<LocalRung>): ULong {
        val sizeForLength = 4UL
        // For example, rungs of 12 and 20 bytes give 4 + 12 + 20 = 36 bytes, and an empty list
        // gives just 4.
        val sizeForItems = value.map { FfiConverterTypeLocalRung.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<LocalRung>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeLocalRung.write(it, buf)
        }
    }
}
