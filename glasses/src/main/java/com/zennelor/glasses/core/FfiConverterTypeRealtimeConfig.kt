/*
 * Serializes the realtime configuration record as its sixteen fields laid end to end, each in its
 * own converter's format, with no tags or padding between them. Read, size and write walk the
 * fields in the same fixed order. Because nothing in the bytes marks where a field starts, that
 * order is the whole contract with the other side.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeRealtimeConfig: FfiConverterRustBuffer<RealtimeConfig> {
    /**
     * Values are read in sequence and passed positionally to the constructor, so a field moved
     * here must also move in write and match the constructor's parameter order. Swapping two
     * strings or two booleans would still decode without error, but into the wrong fields.
     */
    override fun read(buf: ByteBuffer): RealtimeConfig {
        return RealtimeConfig(
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceTypeRealtimeToolDef.read(buf),
            FfiConverterTypeRealtimeTurnDetection.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterTypeRealtimeCompactionPolicy.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalLong.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The total is the sum of each field's encoded size, so strings, optional fields and the tool
     * list make it depend on the value. Callers can use it to allocate the buffer before writing.
     */
    override fun allocationSize(value: RealtimeConfig) = (
            FfiConverterBoolean.allocationSize(value.`outgoingHifi`) +
            FfiConverterSequenceTypeRealtimeToolDef.allocationSize(value.`tools`) +
            FfiConverterTypeRealtimeTurnDetection.allocationSize(value.`turnDetection`) +
            FfiConverterUInt.allocationSize(value.`historyCap`) +
            FfiConverterTypeRealtimeCompactionPolicy.allocationSize(value.`compactionPolicy`) +
            FfiConverterOptionalString.allocationSize(value.`withinSessionMemory`) +
            FfiConverterOptionalString.allocationSize(value.`model`) +
            FfiConverterOptionalString.allocationSize(value.`voice`) +
            FfiConverterString.allocationSize(value.`instructions`) +
            FfiConverterString.allocationSize(value.`reasoningEffort`) +
            FfiConverterBoolean.allocationSize(value.`memoryAsContextItem`) +
            FfiConverterBoolean.allocationSize(value.`hasGlassesState`) +
            FfiConverterBoolean.allocationSize(value.`includeDeviceInfoTool`) +
            FfiConverterOptionalString.allocationSize(value.`deviceInfoNote`) +
            FfiConverterOptionalLong.allocationSize(value.`silenceTimeoutMs`) +
            FfiConverterString.allocationSize(value.`baseWsUrl`)
    )

    override fun write(value: RealtimeConfig, buf: ByteBuffer) {
        // Fields are written in the exact order read consumes them, and reordering one line here
        // without the same change in read shifts every later field.
        FfiConverterBoolean.write(value.`outgoingHifi`, buf)
        FfiConverterSequenceTypeRealtimeToolDef.write(value.`tools`, buf)
        FfiConverterTypeRealtimeTurnDetection.write(value.`turnDetection`, buf)
        FfiConverterUInt.write(value.`historyCap`, buf)
        FfiConverterTypeRealtimeCompactionPolicy.write(value.`compactionPolicy`, buf)
        FfiConverterOptionalString.write(value.`withinSessionMemory`, buf)
        FfiConverterOptionalString.write(value.`model`, buf)
        FfiConverterOptionalString.write(value.`voice`, buf)
        FfiConverterString.write(value.`instructions`, buf)
        FfiConverterString.write(value.`reasoningEffort`, buf)
        FfiConverterBoolean.write(value.`memoryAsContextItem`, buf)
        FfiConverterBoolean.write(value.`hasGlassesState`, buf)
        FfiConverterBoolean.write(value.`includeDeviceInfoTool`, buf)
        FfiConverterOptionalString.write(value.`deviceInfoNote`, buf)
        FfiConverterOptionalLong.write(value.`silenceTimeoutMs`, buf)
        FfiConverterString.write(value.`baseWsUrl`, buf)
    }
}
