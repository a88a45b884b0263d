package com.zennelor.glasses.core

import java.nio.ByteBuffer

/**
 * Tags 1 to 4 map to Registered, Required, Unavailable and AlreadyRegistered, and must match
 * between read and write.
 */
public object FfiConverterTypeRegistrationOutcome : FfiConverterRustBuffer<RegistrationOutcome>{
    override fun read(buf: ByteBuffer): RegistrationOutcome {
        return when(buf.getInt()) {
            1 -> RegistrationOutcome.Registered
            2 -> RegistrationOutcome.Required
            // Unavailable is the only variant with a payload: its reason string follows the tag.
            3 -> RegistrationOutcome.Unavailable(
                FfiConverterString.read(buf),
                )
            4 -> RegistrationOutcome.AlreadyRegistered
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Payload-free variants take only the 4-byte tag. Unavailable adds the encoded size of its
     * reason.
     */
    override fun allocationSize(value: RegistrationOutcome) = when(value) {
        is RegistrationOutcome.Registered -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is RegistrationOutcome.Required -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
        is RegistrationOutcome.Unavailable -> {
            (
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
        }
        is RegistrationOutcome.AlreadyRegistered -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
            )
        }
    }

    override fun write(value: RegistrationOutcome, buf: ByteBuffer) {
        when(value) {
            is RegistrationOutcome.Registered -> {
                buf.putInt(1)
                Unit
            }
            is RegistrationOutcome.Required -> {
                buf.putInt(2)
                Unit
            }
            is RegistrationOutcome.Unavailable -> {
                // Writing the reason after tag 3 mirrors the order read expects.
                buf.putInt(3)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is RegistrationOutcome.AlreadyRegistered -> {
                buf.putInt(4)
                Unit
            }
        }
    }


}
