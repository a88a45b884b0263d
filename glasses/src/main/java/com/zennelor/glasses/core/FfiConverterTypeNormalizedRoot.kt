/*
 * Serializes a NormalizedRoot as a nested DisplayNode, then the shownKind string, then an optional
 * DroppedVideoWarn, handing each part to its own converter. read, allocationSize and write share
 * that order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeNormalizedRoot: FfiConverterRustBuffer<NormalizedRoot> {
    override fun read(buf: ByteBuffer): NormalizedRoot {
        return NormalizedRoot(
            FfiConverterTypeDisplayNode.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalTypeDroppedVideoWarn.read(buf),
        )
    }

    override fun allocationSize(value: NormalizedRoot) = (
            FfiConverterTypeDisplayNode.allocationSize(value.`root`) +
            FfiConverterString.allocationSize(value.`shownKind`) +
            FfiConverterOptionalTypeDroppedVideoWarn.allocationSize(value.`droppedVideoWarn`)
    )

    override fun write(value: NormalizedRoot, buf: ByteBuffer) {
        FfiConverterTypeDisplayNode.write(value.`root`, buf)
        FfiConverterString.write(value.`shownKind`, buf)
        // The nullable field goes through the optional converter, so a null value round-trips too.
        FfiConverterOptionalTypeDroppedVideoWarn.write(value.`droppedVideoWarn`, buf)
    }
}
