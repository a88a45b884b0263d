/*
 * Converts a list of GatewayAuthHeader to and from a byte buffer as a four-byte element count
 * followed by each element in order, handing every element to FfiConverterTypeGatewayAuthHeader.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeGatewayAuthHeader: FfiConverterRustBuffer<List<GatewayAuthHeader>> {
    override fun read(buf: ByteBuffer): List<GatewayAuthHeader> {
        // A negative count makes List(len) throw IllegalArgumentException.
        val len = buf.getInt()
        return List<GatewayAuthHeader>(len) {
            FfiConverterTypeGatewayAuthHeader.read(buf)
        }
    }

    override fun allocationSize(value: List<GatewayAuthHeader>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeGatewayAuthHeader.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<GatewayAuthHeader>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeGatewayAuthHeader.write(it, buf)
        }
    }
}
