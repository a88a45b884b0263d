package com.zennelor.glasses.core

import java.nio.ByteBuffer

/**
 * Each capability is encoded as a 4-byte Int tag from 1 to 7, with only Custom carrying a payload.
 */
public object FfiConverterTypeDeclaredCapability: FfiConverterRustBuffer<DeclaredCapability> {
    override fun read(buf: ByteBuffer): DeclaredCapability {
        // The numbering is fixed by position. Renumbering or inserting a variant makes values
        // written by the other side decode as the wrong capability.
        return when(buf.getInt()) {
            1 -> DeclaredCapability.Camera
            2 -> DeclaredCapability.Microphone
            3 -> DeclaredCapability.Speaker
            4 -> DeclaredCapability.Location
            5 -> DeclaredCapability.Notifications
            6 -> DeclaredCapability.Display
            // Custom is the only open-ended variant: its name string is read straight after tag 7.
            7 -> DeclaredCapability.Custom(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * The sizes must track write: 4 bytes for the tag, plus the name's size for Custom. Every
     * other variant is exactly 4 bytes.
     */
    override fun allocationSize(value: DeclaredCapability) = when(value) {
        is DeclaredCapability.Camera -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is DeclaredCapability.Microphone -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is DeclaredCapability.Speaker -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is DeclaredCapability.Location -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is DeclaredCapability.Notifications -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is DeclaredCapability.Display -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is DeclaredCapability.Custom -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.`name`)
            )
        }
    }

    /**
     * The tags written here must match the numbers read expects, or a round trip changes the
     * capability.
     */
    override fun write(value: DeclaredCapability, buf: ByteBuffer) {
        when(value) {
            is DeclaredCapability.Camera -> {
                buf.putInt(1)
                Unit
            }
            is DeclaredCapability.Microphone -> {
                buf.putInt(2)
                Unit
            }
            is DeclaredCapability.Speaker -> {
                buf.putInt(3)
                Unit
            }
            is DeclaredCapability.Location -> {
                buf.putInt(4)
                Unit
            }
            is DeclaredCapability.Notifications -> {
                buf.putInt(5)
                Unit
            }
            is DeclaredCapability.Display -> {
                buf.putInt(6)
                Unit
            }
            is DeclaredCapability.Custom -> {
                buf.putInt(7)
                FfiConverterString.write(value.`name`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
