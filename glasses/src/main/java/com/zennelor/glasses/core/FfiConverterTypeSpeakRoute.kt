/*
 * Reads and writes SpeakRoute as one Int equal to its ordinal plus 1.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** @suppress */
object FfiConverterTypeSpeakRoute : FfiConverterRustBuffer<SpeakRoute> {
    override fun read(buf: ByteBuffer): SpeakRoute {
        // Tags of 0 or below, or past the last constant, fail as RuntimeException.
        return try { SpeakRoute.values()[buf.getInt() - 1] } catch (e: IndexOutOfBoundsException) { throw RuntimeException("invalid enum value, something is very wrong!!", e) }
    }

    override fun allocationSize(value: SpeakRoute) = 4UL

    override fun write(value: SpeakRoute, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
