package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeBrilliantError : FfiConverterRustBuffer<BrilliantException> {
    /**
     * Tags 1 to 4 map to NotConnected, NoSpeaker, PayloadTooLarge and MtuTooSmall, and only the
     * last two carry a field. An unknown tag throws a plain RuntimeException, not a
     * BrilliantException, so handlers that catch only BrilliantException miss it.
     */
    override fun read(buf: ByteBuffer): BrilliantException = when (buf.getInt()) {
            1 -> BrilliantException.NotConnected()
            2 -> BrilliantException.NoSpeaker()
            3 -> BrilliantException.PayloadTooLarge(
                FfiConverterUInt.read(buf),
                )
            4 -> BrilliantException.MtuTooSmall(
                FfiConverterUShort.read(buf),
                )
        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    /**
     * Variants without fields take only the 4-byte tag, so NotConnected totals 4. PayloadTooLarge
     * and MtuTooSmall add the size of their single field.
     */
    override fun allocationSize(value: BrilliantException): ULong = when (value) {
        is BrilliantException.NotConnected -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is BrilliantException.NoSpeaker -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is BrilliantException.PayloadTooLarge -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterUInt.allocationSize(value.size)
            )
        }
        is BrilliantException.MtuTooSmall -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterUShort.allocationSize(value.mtu)
            )
        }
    }

    /**
     * Each variant's tag here must match the mapping in read. Changing one side alone decodes
     * errors as the wrong variant.
     */
    override fun write(value: BrilliantException, buf: ByteBuffer) {
        when (value) {
            is BrilliantException.NotConnected -> {
                buf.putInt(1)
                Unit
            }
            is BrilliantException.NoSpeaker -> {
                buf.putInt(2)
                Unit
            }
            is BrilliantException.PayloadTooLarge -> {
                buf.putInt(3)
                FfiConverterUInt.write(value.size, buf)
                Unit
            }
            is BrilliantException.MtuTooSmall -> {
                buf.putInt(4)
                FfiConverterUShort.write(value.mtu, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
