/*
 * Encodes ConversationEvent values for the buffer boundary as a 4-byte int tag, 1 through 12,
 * followed by any payload. The payload is a string for the four text-carrying variants or a
 * ConversationTimer for TimerFired. read decodes the tag and then the payload, allocationSize
 * predicts the byte count of that layout, and write emits it. Adding or reordering a variant
 * therefore means changing the same tag in all three methods.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeConversationEvent: FfiConverterRustBuffer<ConversationEvent> {
    override fun read(buf: ByteBuffer): ConversationEvent {
        // The tag is read first. Unknown tags, including 0 or anything above 12, fall through to
        // the RuntimeException instead of producing an event.
        return when(buf.getInt()) {
            1 -> ConversationEvent.Start
            2 -> ConversationEvent.Stop
            3 -> ConversationEvent.SpeechStarted
            4 -> ConversationEvent.UtteranceFinished
            // Tags 5, 6, 8 and 11 each carry one string, read right after the tag. These variants
            // differ only by tag, so swapping two numbers would turn one kind of text event into
            // another without any error.
            5 -> ConversationEvent.TranscriptReady(
                FfiConverterString.read(buf),
                )
            6 -> ConversationEvent.ReplyReady(
                FfiConverterString.read(buf),
                )
            7 -> ConversationEvent.ReplySilent
            8 -> ConversationEvent.ReplyChunk(
                FfiConverterString.read(buf),
                )
            9 -> ConversationEvent.ReplyFinished
            10 -> ConversationEvent.SpeechCompleted
            11 -> ConversationEvent.SpeakRequested(
                FfiConverterString.read(buf),
                )
            // TimerFired is the only variant with a non-string payload, and its timer takes 4 more
            // bytes.
            12 -> ConversationEvent.TimerFired(
                FfiConverterTypeConversationTimer.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: ConversationEvent): ULong {
        // Sizes are tag plus payload: a Start is 4 bytes, a TimerFired is 4 + 4 = 8, and a text
        // variant is 4 plus whatever FfiConverterString reports for its text.
        return when(value) {
            is ConversationEvent.Start -> 4UL
            is ConversationEvent.Stop -> 4UL
            is ConversationEvent.SpeechStarted -> 4UL
            is ConversationEvent.UtteranceFinished -> 4UL
            is ConversationEvent.TranscriptReady -> (
                4UL
                + FfiConverterString.allocationSize(value.`text`)
            )
            is ConversationEvent.ReplyReady -> (
                4UL
                + FfiConverterString.allocationSize(value.`text`)
            )
            is ConversationEvent.ReplySilent -> 4UL
            is ConversationEvent.ReplyChunk -> (
                4UL
                + FfiConverterString.allocationSize(value.`text`)
            )
            is ConversationEvent.ReplyFinished -> 4UL
            is ConversationEvent.SpeechCompleted -> 4UL
            is ConversationEvent.SpeakRequested -> (
                4UL
                + FfiConverterString.allocationSize(value.`text`)
            )
            is ConversationEvent.TimerFired -> (
                4UL
                + FfiConverterTypeConversationTimer.allocationSize(value.`timer`)
            )
        }
    }

    override fun write(value: ConversationEvent, buf: ByteBuffer) {
        // Every branch puts its tag before its payload so that read can dispatch on the first four
        // bytes.
        when(value) {
            is ConversationEvent.Start -> {
                buf.putInt(1)
                Unit
            }
            is ConversationEvent.Stop -> {
                buf.putInt(2)
                Unit
            }
            is ConversationEvent.SpeechStarted -> {
                buf.putInt(3)
                Unit
            }
            is ConversationEvent.UtteranceFinished -> {
                buf.putInt(4)
                Unit
            }
            is ConversationEvent.TranscriptReady -> {
                buf.putInt(5)
                FfiConverterString.write(value.`text`, buf)
                Unit
            }
            is ConversationEvent.ReplyReady -> {
                buf.putInt(6)
                FfiConverterString.write(value.`text`, buf)
                Unit
            }
            is ConversationEvent.ReplySilent -> {
                buf.putInt(7)
                Unit
            }
            is ConversationEvent.ReplyChunk -> {
                buf.putInt(8)
                FfiConverterString.write(value.`text`, buf)
                Unit
            }
            is ConversationEvent.ReplyFinished -> {
                buf.putInt(9)
                Unit
            }
            is ConversationEvent.SpeechCompleted -> {
                buf.putInt(10)
                Unit
            }
            is ConversationEvent.SpeakRequested -> {
                buf.putInt(11)
                FfiConverterString.write(value.`text`, buf)
                Unit
            }
            is ConversationEvent.TimerFired -> {
                buf.putInt(12)
                // The timer is written through its own converter, which stores it as its 1-based
                // ordinal.
                FfiConverterTypeConversationTimer.write(value.`timer`, buf)
                Unit
            }
        }
    }
}
