/*
 * Maps SessionPhase to a single Int in a ByteBuffer and back, numbering constants from 1 in
 * declaration order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** @suppress */
object FfiConverterTypeSessionPhase : FfiConverterRustBuffer<SessionPhase> {
    override fun read(buf: ByteBuffer): SessionPhase {
        // Out-of-range Ints, including 0, surface as RuntimeException.
        return try { SessionPhase.values()[buf.getInt() - 1] } catch (e: IndexOutOfBoundsException) { throw RuntimeException("invalid enum value, something is very wrong!!", e) }
    }

    override fun allocationSize(value: SessionPhase) = 4UL

    override fun write(value: SessionPhase, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
