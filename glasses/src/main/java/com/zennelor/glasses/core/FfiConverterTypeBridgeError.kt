/*
 * Serializes BridgeError as its code string followed by its message string.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeError: FfiConverterRustBuffer<BridgeError> {
    override fun read(buf: ByteBuffer): BridgeError {
        return BridgeError(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: BridgeError) = (
            FfiConverterString.allocationSize(value.`code`)
            + FfiConverterString.allocationSize(value.`message`)
    )

    override fun write(value: BridgeError, buf: ByteBuffer) {
        // Both fields are strings, so a mismatch with read's order would silently swap code and
        // message instead of failing.
        FfiConverterString.write(value.`code`, buf)
        FfiConverterString.write(value.`message`, buf)
    }
}
