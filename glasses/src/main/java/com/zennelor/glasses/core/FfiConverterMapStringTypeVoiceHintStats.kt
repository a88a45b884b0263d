/*
 * Serializes a map of String keys to VoiceHintStats into a buffer and back, passing each key and
 * each value to its own converter in strict alternation.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** An Int count, then each key followed by its value. */
public object FfiConverterMapStringTypeVoiceHintStats : FfiConverterRustBuffer<Map<String, VoiceHintStats>> {
    override fun read(buf: ByteBuffer): Map<String, VoiceHintStats> {
        val len = buf.getInt()
        // A repeated key overwrites the earlier entry, so the map can hold fewer entries than the
        // count.
        return buildMap<String, VoiceHintStats>(len) {
            repeat(len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterTypeVoiceHintStats.read(buf)
                this[k] = v
            }
        }
    }

    /**
     * The key "ab" and stats without a timestamp give 4 + 10 + 9 = 23, an upper bound.
     */
    override fun allocationSize(value: Map<String, VoiceHintStats>): ULong =
        4UL + value.map { (k, v) ->
            FfiConverterString.allocationSize(k) + FfiConverterTypeVoiceHintStats.allocationSize(v)
        }.sum()

    override fun write(value: Map<String, VoiceHintStats>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterTypeVoiceHintStats.write(v, buf)
        }
    }
}
