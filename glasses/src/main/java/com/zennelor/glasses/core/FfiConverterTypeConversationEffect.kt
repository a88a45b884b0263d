/*
 * Serializes ConversationEffect values to and from a ByteBuffer as a 4-byte int tag followed by
 * that variant's fields in declaration order. read, write and allocationSize each switch on the
 * same eight variants, so the tags 1 to 8 and the field order must match in all three methods and
 * on whatever side shares the buffer. allocationSize lets a caller size the buffer before write
 * fills it.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeConversationEffect: FfiConverterRustBuffer<ConversationEffect> {
    override fun read(buf: ByteBuffer): ConversationEffect {
        // The tag is consumed first, so any payload is read starting right after it. A tag outside
        // 1 to 8 ends in the RuntimeException below rather than in a default variant.
        return when(buf.getInt()) {
            1 -> ConversationEffect.Transcribe
            2 -> ConversationEffect.BeginInference(
                FfiConverterString.read(buf),
                )
            3 -> ConversationEffect.CancelInference
            4 -> ConversationEffect.Speak(
                FfiConverterString.read(buf),
                )
            5 -> ConversationEffect.CancelSpeech
            // Field order matters here: the timer is read before the millisecond count, mirroring
            // write.
            6 -> ConversationEffect.ScheduleTimer(
                FfiConverterTypeConversationTimer.read(buf),
                FfiConverterUInt.read(buf),
                )
            7 -> ConversationEffect.CancelTimer(
                FfiConverterTypeConversationTimer.read(buf),
                )
            8 -> ConversationEffect.RequestSleep
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Every variant costs 4 bytes for the tag plus its fields. For example, CancelTimer is 4 + 4 =
     * 8 bytes because a ConversationTimer always sizes as 4.
     */
    override fun allocationSize(value: ConversationEffect): ULong {
        return when(value) {
            is ConversationEffect.Transcribe -> 4UL
            is ConversationEffect.BeginInference -> (
                4UL
                + FfiConverterString.allocationSize(value.`text`)
            )
            is ConversationEffect.CancelInference -> 4UL
            is ConversationEffect.Speak -> (
                4UL
                + FfiConverterString.allocationSize(value.`text`)
            )
            is ConversationEffect.CancelSpeech -> 4UL
            is ConversationEffect.ScheduleTimer -> (
                4UL
                + FfiConverterTypeConversationTimer.allocationSize(value.`timer`)
                + FfiConverterUInt.allocationSize(value.`ms`)
            )
            is ConversationEffect.CancelTimer -> (
                4UL
                + FfiConverterTypeConversationTimer.allocationSize(value.`timer`)
            )
            is ConversationEffect.RequestSleep -> 4UL
        }
    }

    override fun write(value: ConversationEffect, buf: ByteBuffer) {
        // Each branch writes exactly the bytes that allocationSize counted for that variant, tag
        // first.
        when(value) {
            is ConversationEffect.Transcribe -> {
                buf.putInt(1)
                Unit
            }
            is ConversationEffect.BeginInference -> {
                buf.putInt(2)
                FfiConverterString.write(value.`text`, buf)
                Unit
            }
            is ConversationEffect.CancelInference -> {
                buf.putInt(3)
                Unit
            }
            is ConversationEffect.Speak -> {
                buf.putInt(4)
                FfiConverterString.write(value.`text`, buf)
                Unit
            }
            is ConversationEffect.CancelSpeech -> {
                buf.putInt(5)
                Unit
            }
            is ConversationEffect.ScheduleTimer -> {
                // The timer goes before ms, which is the order read expects for tag 6.
                buf.putInt(6)
                FfiConverterTypeConversationTimer.write(value.`timer`, buf)
                FfiConverterUInt.write(value.`ms`, buf)
                Unit
            }
            is ConversationEffect.CancelTimer -> {
                buf.putInt(7)
                FfiConverterTypeConversationTimer.write(value.`timer`, buf)
                Unit
            }
            is ConversationEffect.RequestSleep -> {
                buf.putInt(8)
                Unit
            }
        }
    }
}
