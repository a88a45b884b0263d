/*
 * Encodes TranscriptSource as its ordinal plus one in a 4-byte integer. read maps tag n back to
 * constant n-1, and out-of-range tags throw.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeTranscriptSource: FfiConverterRustBuffer<TranscriptSource> {
    override fun read(buf: ByteBuffer) = try {
        TranscriptSource.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: TranscriptSource) = 4UL

    override fun write(value: TranscriptSource, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
