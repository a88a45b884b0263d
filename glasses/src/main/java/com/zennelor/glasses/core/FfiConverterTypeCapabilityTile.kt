/*
 * Serializes a CapabilityTile as id, kind, label, icon and state in that order, passing kind to
 * FfiConverterTypeDeclaredCapability and state to FfiConverterTypeCapabilityTileState. read,
 * allocationSize and write must list the fields the same way, since only each field's own encoding
 * marks where it ends.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

object FfiConverterTypeCapabilityTile : FfiConverterRustBuffer<CapabilityTile> {
    override fun read(buf: ByteBuffer): CapabilityTile {
        return CapabilityTile(
            FfiConverterString.read(buf),
            FfiConverterTypeDeclaredCapability.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeCapabilityTileState.read(buf),
        )
    }

    /**
     * The total is the sum of each field's own size, and state adds a fixed 4 bytes.
     */
    override fun allocationSize(value: CapabilityTile) = run {
        FfiConverterString.allocationSize(value.`id`) +
            FfiConverterTypeDeclaredCapability.allocationSize(value.`kind`) +
            FfiConverterString.allocationSize(value.`label`) +
            FfiConverterString.allocationSize(value.`icon`) +
            FfiConverterTypeCapabilityTileState.allocationSize(value.`state`)
    }

    override fun write(value: CapabilityTile, buf: ByteBuffer) {
        FfiConverterString.write(value.`id`, buf)
        FfiConverterTypeDeclaredCapability.write(value.`kind`, buf)
        FfiConverterString.write(value.`label`, buf)
        FfiConverterString.write(value.`icon`, buf)
        FfiConverterTypeCapabilityTileState.write(value.`state`, buf)
    }
}
