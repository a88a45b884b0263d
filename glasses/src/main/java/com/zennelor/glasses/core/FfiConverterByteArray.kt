/*
 * read takes the array size from the length prefix and consumes exactly that many bytes, which
 * leaves the buffer positioned at the next value.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** Bytes inside a buffer: an Int length, then the bytes. */
public object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }

    /**
     * For example, a 10-byte array needs 14 bytes: the 4-byte prefix plus the data.
     */
    override fun allocationSize(value: ByteArray): ULong = 4UL + value.size.toULong()

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}
