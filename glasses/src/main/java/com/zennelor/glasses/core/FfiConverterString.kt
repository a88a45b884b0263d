/*
 * Converts Strings across the native boundary: lift copies the bytes out of a native buffer and
 * then frees it, lower allocates a native buffer of exactly the encoded size, and read and write
 * handle the length-prefixed form inside larger buffers.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/**
 * As a direct value a String is a RustBuffer of UTF-8 bytes; inside a buffer it is an Int byte
 * length followed by the bytes.
 */
public object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            // The buffer is freed even when the copy throws, so lift consumes its argument and the
            // caller must not use it again.
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    private fun toUtf8(value: String): ByteBuffer =
        Charsets.UTF_8.newEncoder().run {
            onMalformedInput(CodingErrorAction.REPORT)
            // Unpaired surrogates make encode throw instead of being replaced; the limit of the
            // returned buffer is the UTF-8 byte count that lower and write rely on.
            encode(java.nio.CharBuffer.wrap(value))
        }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        val rbuf = RustBuffer.alloc(byteBuf.limit().toULong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    override fun allocationSize(value: String): ULong {
        val sizeForLength = 4UL
        // Three bytes per UTF-16 unit is an upper bound on UTF-8 size; e.g. "héllo" reserves 4 +
        // 15 = 19 bytes but needs only 4 + 6 = 10.
        val sizeForString = value.length.toULong() * 3UL
        return sizeForLength + sizeForString
    }

    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        buf.putInt(byteBuf.limit())
        buf.put(byteBuf)
    }
}
