/*
 * Serializes an AssistantModel by writing its five fields one after another through the String and
 * Boolean converters, with no tag or length of its own.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

/** Fields in declaration order: id, label, description, reasoningCapable, provider. */
public object FfiConverterTypeAssistantModel : FfiConverterRustBuffer<AssistantModel> {
    /**
     * Kotlin evaluates constructor arguments left to right, so each read takes the next field in
     * the same order that write emits them.
     */
    override fun read(buf: ByteBuffer): AssistantModel = AssistantModel(
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterString.read(buf),
    )

    /**
     * The string parts are upper bounds, so the total can exceed the bytes that write produces.
     */
    override fun allocationSize(value: AssistantModel) = (
        FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.label) +
            FfiConverterString.allocationSize(value.description) +
            FfiConverterBoolean.allocationSize(value.reasoningCapable) +
            FfiConverterString.allocationSize(value.provider)
    )

    override fun write(value: AssistantModel, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.label, buf)
        FfiConverterString.write(value.description, buf)
        FfiConverterBoolean.write(value.reasoningCapable, buf)
        FfiConverterString.write(value.provider, buf)
    }
}
