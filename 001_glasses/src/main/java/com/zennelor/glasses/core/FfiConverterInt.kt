package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterInt : FfiConverter<Int, Int> {
    override fun lift(value: Int): Int = value

    override fun read(buf: ByteBuffer): Int = buf.getInt()

    override fun lower(value: Int): Int = value

    override fun allocationSize(value: Int) = 4UL

    /** The same size, under the name some record converters call. */
    fun allocationSize_I7RO_PI_2(value: Int) = allocationSize(value)

    override fun write(value: Int, buf: ByteBuffer) {
        buf.putInt(value)
    }
}
