package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeAudioError : FfiConverterRustBuffer<AudioError> {
    override fun read(buf: ByteBuffer): AudioError {
        
            // Tags are 1-based: 1 NotConnected, 2 PermissionDenied, 3 CoexistenceBlocked, 4
            // DisabledByUser, 5 PlatformError. Any other tag throws, so both sides must share this
            // numbering.
            return when(buf.getInt()) {
            1 -> AudioError.NotConnected
            2 -> AudioError.PermissionDenied
            3 -> AudioError.CoexistenceBlocked
            4 -> AudioError.DisabledByUser(
                FfiConverterString.read(buf),
                )
            // Reads code, then message, which is the order write uses.
            5 -> AudioError.PlatformError(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * For example, DisabledByUser needs 4 tag bytes plus the size of its toggle string, while
     * variants without fields need only 4.
     */
    override fun allocationSize(value: AudioError) = when(value) {
        is AudioError.NotConnected -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                
            )
        }
        is AudioError.PermissionDenied -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                
            )
        }
        is AudioError.CoexistenceBlocked -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                
            )
        }
        is AudioError.DisabledByUser -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.`toggle`)
            )
        }
        is AudioError.PlatformError -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterString.allocationSize(value.`code`)
                + FfiConverterString.allocationSize(value.`message`)
            )
        }
    }

    override fun write(value: AudioError, buf: ByteBuffer) {
        // Tag numbers here must match read; renumbering only one side decodes the wrong variant or
        // throws.
        when(value) {
            is AudioError.NotConnected -> {
                buf.putInt(1)
                Unit
            }
            is AudioError.PermissionDenied -> {
                buf.putInt(2)
                Unit
            }
            is AudioError.CoexistenceBlocked -> {
                buf.putInt(3)
                Unit
            }
            is AudioError.DisabledByUser -> {
                buf.putInt(4)
                FfiConverterString.write(value.`toggle`, buf)
                Unit
            }
            is AudioError.PlatformError -> {
                buf.putInt(5)
                // code goes before message; swapping them would silently exchange the two strings
                // on read.
                FfiConverterString.write(value.`code`, buf)
                FfiConverterString.write(value.`message`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression which will cause a compile error if not exhaustive */ }
    }
}
