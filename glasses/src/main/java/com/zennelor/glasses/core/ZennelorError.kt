package com.zennelor.glasses.core

/**
 * Sealed, so a when over ZennelorError is exhaustive; each case wraps its domain error, except
 * Unexpected, which carries only text.
 */
sealed class ZennelorError {
    data class Connect(val inner: ConnectError) : ZennelorError() {
        companion object
    }

    data class Capture(val inner: CaptureError) : ZennelorError() {
        companion object
    }

    data class Audio(val inner: AudioError) : ZennelorError() {
        companion object
    }

    data class Transport(val inner: TransportError) : ZennelorError() {
        companion object
    }

    data class Unexpected(val message: String) : ZennelorError() {
        companion object
    }

    companion object
}
