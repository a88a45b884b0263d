/*
 * Converts an AssistantVoice to bytes and back as three strings: id, label and provider, in that
 * order. The fields are matched by position alone, so read, write and allocationSize must all keep
 * the same order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeAssistantVoice : FfiConverterRustBuffer<AssistantVoice> {
    override fun read(buf: ByteBuffer): AssistantVoice {
        return AssistantVoice(
            id = FfiConverterString.read(buf),
            label = FfiConverterString.read(buf),
            provider = FfiConverterString.read(buf),
        )
    }

    /**
     * The size is the sum of the three string sizes and must match what write produces.
     */
    override fun allocationSize(value: AssistantVoice) =
        (
            FfiConverterString.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`label`) +
            FfiConverterString.allocationSize(value.`provider`)
        )

    override fun write(value: AssistantVoice, buf: ByteBuffer) {
            FfiConverterString.write(value.`id`, buf)
            FfiConverterString.write(value.`label`, buf)
            FfiConverterString.write(value.`provider`, buf)
    }
}
