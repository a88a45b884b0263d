package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long): Long = value

    override fun read(buf: ByteBuffer): Long = buf.getLong()

    override fun lower(value: Long): Long = value

    override fun allocationSize(value: Long) = 8UL

    /** The same size, under the name some record converters call. */
    fun allocationSize_I7RO_PI_2(value: Long) = allocationSize(value)

    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}
