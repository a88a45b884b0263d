package com.zennelor.glasses.core

/** Why a transport operation failed. */
public sealed class TransportError {
    public object Timeout : TransportError()

    public data class HardwareUnavailable(val reason: String) : TransportError() {
        public companion object
    }

    public data class SchemaMismatch(val serverVersion: String, val clientVersion: String) : TransportError() {
        public companion object
    }

    public data class PlatformError(val code: String, val message: String) : TransportError() {
        public companion object
    }

    /** The WebSocket closed with [code] and an optional [reason]. */
    public data class WebsocketClosed internal constructor(
        public val code: Int,
        public val reason: String?,
    ) : TransportError() {
        /**
         * Only this module can call the constructor, but the empty companion still accepts
         * extensions.
         */
        public companion object
    }

    /** The handshake failed for [reason]. */
    public data class HandshakeFailed internal constructor(public val reason: String) : TransportError() {
        public companion object
    }

    /**
     * An empty companion gives extensions a receiver, so callers can write
     * TransportError.name(...).
     */
    public companion object
}
