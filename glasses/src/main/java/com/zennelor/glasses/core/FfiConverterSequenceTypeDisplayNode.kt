/*
 * Reads and writes lists of display nodes as a 4-byte count followed by the nodes, encoded one
 * after another.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeDisplayNode: FfiConverterRustBuffer<List<DisplayNode>> {
    override fun read(buf: ByteBuffer): List<DisplayNode> {
        val len = buf.getInt()
        // Builds the list by calling the node reader len times, and each call uses up that node's
        // bytes before the next one starts.
        return List<DisplayNode>(len) {
            FfiConverterTypeDisplayNode.read(buf)
        }
    }

    override fun allocationSize(value: List<DisplayNode>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeDisplayNode.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<DisplayNode>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeDisplayNode.write(it, buf)
        }
    }
}
