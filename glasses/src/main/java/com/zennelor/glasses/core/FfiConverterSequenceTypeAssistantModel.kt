/*
 * Converts a List of AssistantModel as a 4-byte count followed by each element through
 * FfiConverterTypeAssistantModel, with read, write and allocationSize sharing that layout.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAssistantModel: FfiConverterRustBuffer<List<AssistantModel>> {
    override fun read(buf: ByteBuffer): List<AssistantModel> {
        val len = buf.getInt()
        return List<AssistantModel>(len) {
            FfiConverterTypeAssistantModel.read(buf)
        }
    }

    override fun allocationSize(value: List<AssistantModel>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAssistantModel.allocationSize(it) }.sum()
        // An empty list still needs 4 bytes for its zero count.
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AssistantModel>, buf: ByteBuffer) {
        // The count goes first because read sizes the list from it before decoding any element.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAssistantModel.write(it, buf)
        }
    }
}
