/*
 * Encodes a list of AssistantVoice as an Int count followed by each voice in order, delegating
 * every element to FfiConverterTypeAssistantVoice.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAssistantVoice: FfiConverterRustBuffer<List<AssistantVoice>> {
    override fun read(buf: ByteBuffer): List<AssistantVoice> {
        val len = buf.getInt()
        // The initializer calls the element reader once per index from 0 upward, so elements come
        // back in the order write emitted them.
        return List<AssistantVoice>(len) {
            FfiConverterTypeAssistantVoice.read(buf)
        }
    }

    override fun allocationSize(value: List<AssistantVoice>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAssistantVoice.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AssistantVoice>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAssistantVoice.write(it, buf)
        }
    }
}
