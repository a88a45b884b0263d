/*
 * Serializes a Rendered record as its four fields back to back with no tag: the draw items,
 * clippedPx, the unsupported strings and the optional firstInteractiveId. read relies only on
 * position, so read, allocationSize and write must keep the same field order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeRendered: FfiConverterRustBuffer<Rendered> {
    override fun read(buf: ByteBuffer): Rendered {
        return Rendered(
            FfiConverterSequenceTypeDrawItem.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The size is the plain sum of the four field sizes because no header precedes them.
     */
    override fun allocationSize(value: Rendered) = (
            FfiConverterSequenceTypeDrawItem.allocationSize(value.items) +
            FfiConverterUInt.allocationSize(value.clippedPx) +
            FfiConverterSequenceString.allocationSize(value.unsupported) +
            FfiConverterOptionalString.allocationSize(value.firstInteractiveId)
    )

    override fun write(value: Rendered, buf: ByteBuffer) {
            FfiConverterSequenceTypeDrawItem.write(value.items, buf)
            FfiConverterUInt.write(value.clippedPx, buf)
            FfiConverterSequenceString.write(value.unsupported, buf)
            FfiConverterOptionalString.write(value.firstInteractiveId, buf)
    }
}
