/*
 * Converts RealtimeEvent values to and from a ByteBuffer as a 4-byte integer tag from 1 to 12
 * followed by that variant's fields. write puts the tag and then each field through the matching
 * primitive converter. read switches on the tag and reads the same fields back in the same order.
 * allocationSize adds 4 bytes for the tag to the sizes of those fields. All three methods must
 * agree on tag numbers, field order and field converters, or the reader misaligns and mis-decodes
 * every later byte.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeRealtimeEvent : FfiConverterRustBuffer<RealtimeEvent> {
    override fun read(buf: ByteBuffer): RealtimeEvent {
        // getInt consumes the tag's four bytes, so each branch starts at the first field;
        // arguments are read in constructor order, which has to equal the order write uses for
        // that tag.
        return when(buf.getInt()) {
            1 -> RealtimeEvent.UserSpoke(
                FfiConverterString.read(buf),
            )
            2 -> RealtimeEvent.AssistantSpoke(
                FfiConverterString.read(buf),
            )
            // Tags 3, 4 and 12 carry no payload, so nothing beyond the tag is read for them.
            3 -> RealtimeEvent.AssistantAudioStarted
            4 -> RealtimeEvent.AssistantAudioFinished
            5 -> RealtimeEvent.AssistantAudioLevel(
                FfiConverterFloat.read(buf),
            )
            // Field order here is name, argsJson, callId, while ToolResult below starts with
            // callId, so the orders of the two branches cannot be copied from each other when
            // editing.
            6 -> RealtimeEvent.ToolCalled(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            7 -> RealtimeEvent.ToolResult(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterLong.read(buf),
            )
            8 -> RealtimeEvent.Error(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            9 -> RealtimeEvent.SessionStarted(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            10 -> RealtimeEvent.Reconnected(
                FfiConverterString.read(buf),
                FfiConverterLong.read(buf),
            )
            // reason is always present, but message may be null, so it goes through
            // FfiConverterOptionalString on all three paths.
            11 -> RealtimeEvent.SessionEnded(
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
            )
            // 12 is the highest valid tag; any other value, such as 0 or 13, reaches the exception
            // after its four bytes have already been consumed from the buffer.
            12 -> RealtimeEvent.SilenceTimeout
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Returns the byte count write produces for this variant: the 4-byte tag plus each field's own
     * size. For example, a SilenceTimeout needs only 4 bytes, while a Reconnected needs 4 plus the
     * reason string's size plus the Long's size. It must list exactly the fields write emits.
     */
    override fun allocationSize(value: RealtimeEvent): ULong = when(value) {
        is RealtimeEvent.UserSpoke -> (
            4UL
            + FfiConverterString.allocationSize(value.`transcript`)
            )
        is RealtimeEvent.AssistantSpoke -> (
            4UL
            + FfiConverterString.allocationSize(value.`transcript`)
            )
        is RealtimeEvent.AssistantAudioStarted -> (
            4UL
            )
        is RealtimeEvent.AssistantAudioFinished -> (
            4UL
            )
        is RealtimeEvent.AssistantAudioLevel -> (
            4UL
            + FfiConverterFloat.allocationSize(value.`level`)
            )
        is RealtimeEvent.ToolCalled -> (
            4UL
            + FfiConverterString.allocationSize(value.`name`)
            + FfiConverterString.allocationSize(value.`argsJson`)
            + FfiConverterString.allocationSize(value.`callId`)
            )
        is RealtimeEvent.ToolResult -> (
            4UL
            + FfiConverterString.allocationSize(value.`callId`)
            + FfiConverterString.allocationSize(value.`name`)
            + FfiConverterString.allocationSize(value.`output`)
            + FfiConverterBoolean.allocationSize(value.`isError`)
            + FfiConverterLong.allocationSize(value.`durationMs`)
            )
        is RealtimeEvent.Error -> (
            4UL
            + FfiConverterString.allocationSize(value.`kind`)
            + FfiConverterString.allocationSize(value.`message`)
            )
        is RealtimeEvent.SessionStarted -> (
            4UL
            + FfiConverterString.allocationSize(value.`model`)
            + FfiConverterString.allocationSize(value.`voice`)
            )
        is RealtimeEvent.Reconnected -> (
            4UL
            + FfiConverterString.allocationSize(value.`reason`)
            + FfiConverterLong.allocationSize(value.`downtimeMs`)
            )
        is RealtimeEvent.SessionEnded -> (
            4UL
            + FfiConverterString.allocationSize(value.`reason`)
            + FfiConverterOptionalString.allocationSize(value.`message`)
            )
        is RealtimeEvent.SilenceTimeout -> (
            4UL
            )
    }


    /**
     * Writes at the buffer's current position and advances it; at least allocationSize(value)
     * bytes must remain, since ByteBuffer.putInt throws BufferOverflowException when they do not.
     */
    override fun write(value: RealtimeEvent, buf: ByteBuffer) {
        // The when is used as an expression, because its result is passed to let, so the compiler
        // requires a branch for every RealtimeEvent variant; a new variant without one fails to
        // build instead of silently writing nothing.
        when(value) {
            is RealtimeEvent.UserSpoke -> {
                buf.putInt(1)
                FfiConverterString.write(value.`transcript`, buf)
                // Each branch ends in Unit so all branches share one type for the when expression.
                Unit
            }
            is RealtimeEvent.AssistantSpoke -> {
                buf.putInt(2)
                FfiConverterString.write(value.`transcript`, buf)
                Unit
            }
            is RealtimeEvent.AssistantAudioStarted -> {
                buf.putInt(3)
                Unit
            }
            is RealtimeEvent.AssistantAudioFinished -> {
                buf.putInt(4)
                Unit
            }
            is RealtimeEvent.AssistantAudioLevel -> {
                buf.putInt(5)
                FfiConverterFloat.write(value.`level`, buf)
                Unit
            }
            is RealtimeEvent.ToolCalled -> {
                buf.putInt(6)
                FfiConverterString.write(value.`name`, buf)
                FfiConverterString.write(value.`argsJson`, buf)
                FfiConverterString.write(value.`callId`, buf)
                Unit
            }
            is RealtimeEvent.ToolResult -> {
                buf.putInt(7)
                FfiConverterString.write(value.`callId`, buf)
                FfiConverterString.write(value.`name`, buf)
                FfiConverterString.write(value.`output`, buf)
                FfiConverterBoolean.write(value.`isError`, buf)
                // isError and durationMs come after the three strings, matching the read order in
                // branch 7.
                FfiConverterLong.write(value.`durationMs`, buf)
                Unit
            }
            is RealtimeEvent.Error -> {
                buf.putInt(8)
                FfiConverterString.write(value.`kind`, buf)
                FfiConverterString.write(value.`message`, buf)
                Unit
            }
            is RealtimeEvent.SessionStarted -> {
                buf.putInt(9)
                FfiConverterString.write(value.`model`, buf)
                FfiConverterString.write(value.`voice`, buf)
                Unit
            }
            is RealtimeEvent.Reconnected -> {
                buf.putInt(10)
                FfiConverterString.write(value.`reason`, buf)
                FfiConverterLong.write(value.`downtimeMs`, buf)
                Unit
            }
            is RealtimeEvent.SessionEnded -> {
                buf.putInt(11)
                FfiConverterString.write(value.`reason`, buf)
                FfiConverterOptionalString.write(value.`message`, buf)
                Unit
            }
            is RealtimeEvent.SilenceTimeout -> {
                buf.putInt(12)
                Unit
            }
        }.let { }
    }
}
