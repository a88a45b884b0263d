/*
 * Errors the Brilliant core can raise, kept as a sealed hierarchy; each subclass builds its own
 * message, and the companion turns a Rust error buffer into one of these subclasses.
 */
package com.zennelor.glasses.core

sealed class BrilliantException : kotlin.Exception() {
    class NotConnected : BrilliantException() {
        override val message
            get() = ""
    }

    class NoSpeaker : BrilliantException() {
        override val message
            get() = ""
    }

    class PayloadTooLarge(
        val `size`: kotlin.UInt,
    ) : BrilliantException() {
        override val message
            get() = "size=${ `size` }"
    }

    class MtuTooSmall(
        val `mtu`: kotlin.UShort,
    ) : BrilliantException() {
        override val message
            get() = "mtu=${ `mtu` }"
    }

    /**
     * Serves as the error handler for Rust calls, lifting the returned error buffer through
     * FfiConverterTypeBrilliantError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<BrilliantException> {
        override fun lift(error_buf: RustBuffer.ByValue): BrilliantException = FfiConverterTypeBrilliantError.lift(error_buf)
    }
}
