/*
 * Serializes a list of VoiceHint as an Int count followed by each hint in list order, delegating
 * every element to FfiConverterTypeVoiceHint.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeVoiceHint : FfiConverterRustBuffer<List<VoiceHint>> {
    override fun read(buf: ByteBuffer): List<VoiceHint> {
        val len = buf.getInt()
        // Items are read in order, each one advancing the buffer; a count of 0 gives an empty
        // list.
        return List<VoiceHint>(len) { FfiConverterTypeVoiceHint.read(buf) }
    }

    override fun allocationSize(value: List<VoiceHint>): ULong =
        4UL + value.map { FfiConverterTypeVoiceHint.allocationSize(it) }.sum()

    override fun write(value: List<VoiceHint>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterTypeVoiceHint.write(it, buf) }
    }
}
