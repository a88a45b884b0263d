/*
 * Converts RealtimeTurn values to and from a ByteBuffer as a 4-byte tag from 1 to 4 followed by
 * the variant's fields, each variant ending with a Long timestampMs. read, write and
 * allocationSize must agree on tag numbers and on the field order per variant, because a mismatch
 * shifts every later byte the reader sees.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeRealtimeTurn : FfiConverterRustBuffer<RealtimeTurn> {
    override fun read(buf: ByteBuffer): RealtimeTurn {
        // The tag is consumed first; a value outside 1 to 4 throws after those four bytes are
        // gone, leaving the buffer position past the tag.
        return when(buf.getInt()) {
            1 -> RealtimeTurn.UserText(
                FfiConverterString.read(buf),
                FfiConverterLong.read(buf),
            )
            2 -> RealtimeTurn.AssistantText(
                FfiConverterString.read(buf),
                FfiConverterLong.read(buf),
            )
            // ToolCall is laid out as name, callId, argsJson, timestamp, unlike
            // RealtimeEvent.ToolCalled, which puts callId last; each converter has to follow its
            // own type's order.
            3 -> RealtimeTurn.ToolCall(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterLong.read(buf),
            )
            // This ToolResult carries only callId, output and timestamp; unlike the event of the
            // same name, it has no name, error flag or duration to read.
            4 -> RealtimeTurn.ToolResult(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterLong.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Example: a UserText costs 4 bytes of tag plus its text's size plus the timestamp Long's
     * size; every variant pays the same 4-byte tag and must list the same fields write emits.
     */
    override fun allocationSize(value: RealtimeTurn): ULong = when(value) {
        is RealtimeTurn.UserText -> (
            4UL
            + FfiConverterString.allocationSize(value.`text`)
            + FfiConverterLong.allocationSize(value.`timestampMs`)
            )
        is RealtimeTurn.AssistantText -> (
            4UL
            + FfiConverterString.allocationSize(value.`text`)
            + FfiConverterLong.allocationSize(value.`timestampMs`)
            )
        is RealtimeTurn.ToolCall -> (
            4UL
            + FfiConverterString.allocationSize(value.`name`)
            + FfiConverterString.allocationSize(value.`callId`)
            + FfiConverterString.allocationSize(value.`argsJson`)
            + FfiConverterLong.allocationSize(value.`timestampMs`)
            )
        is RealtimeTurn.ToolResult -> (
            4UL
            + FfiConverterString.allocationSize(value.`callId`)
            + FfiConverterString.allocationSize(value.`output`)
            + FfiConverterLong.allocationSize(value.`timestampMs`)
            )
    }


    /**
     * Writes at the buffer's current position and advances it, so the buffer needs at least
     * allocationSize(value) bytes remaining.
     */
    override fun write(value: RealtimeTurn, buf: ByteBuffer) {
        // Passing the when's result to let makes it an expression, so the compiler requires a
        // branch for every RealtimeTurn variant.
        when(value) {
            is RealtimeTurn.UserText -> {
                buf.putInt(1)
                FfiConverterString.write(value.`text`, buf)
                FfiConverterLong.write(value.`timestampMs`, buf)
                Unit
            }
            is RealtimeTurn.AssistantText -> {
                buf.putInt(2)
                FfiConverterString.write(value.`text`, buf)
                FfiConverterLong.write(value.`timestampMs`, buf)
                Unit
            }
            is RealtimeTurn.ToolCall -> {
                buf.putInt(3)
                FfiConverterString.write(value.`name`, buf)
                FfiConverterString.write(value.`callId`, buf)
                FfiConverterString.write(value.`argsJson`, buf)
                FfiConverterLong.write(value.`timestampMs`, buf)
                Unit
            }
            is RealtimeTurn.ToolResult -> {
                buf.putInt(4)
                FfiConverterString.write(value.`callId`, buf)
                FfiConverterString.write(value.`output`, buf)
                FfiConverterLong.write(value.`timestampMs`, buf)
                Unit
            }
        }.let { }
    }
}
