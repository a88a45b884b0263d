package com.zennelor.glasses.core

/**
 * Connection-status hints describing the state of the simulator session
 * (browser presence, phone transport, session lifetime).
 */
sealed class SimulatorHint {
    /** Control session established; browser hasn't connected yet. */
    data class AwaitingBrowser(val sessionUrl: String) : SimulatorHint() {
        /**
         * Each empty companion here lets extension functions be declared on the case's type
         * itself, such as AwaitingBrowser.Companion.
         */
        companion object
    }

    /** Browser tab closed or its connection dropped. */
    data class BrowserMissing(val reason: String) : SimulatorHint() {
        companion object
    }

    /** Browser reconnected. */
    object BrowserReconnected : SimulatorHint()

    /** Phone transport dropped or hardware is not available. */
    data class HardwareUnavailable(val reason: String) : SimulatorHint() {
        companion object
    }

    /** Phone-side retry in flight; next back-off delay in ms. */
    data class TransportRetrying(val attempt: Int, val nextDelayMs: Long) : SimulatorHint() {
        companion object
    }

    /** Control session expired, with the reason and optional detail. */
    data class SessionExpired(
        val reason: SessionExpireReason,
        val detail: String?,
    ) : SimulatorHint() {
        companion object
    }

    /** Protocol version mismatch detected against the simulator. */
    data class ProtocolMismatch(val detail: String) : SimulatorHint() {
        companion object
    }

    /**
     * Pairing flow is in progress; carries the pairing code and its
     * expiry time in epoch milliseconds.
     */
    data class AwaitingPair(val code: String, val expiresAtEpochMs: Long) : SimulatorHint() {
        companion object
    }

    /**
     * Because the class is sealed, a `when` covering every subclass needs no else branch, so
     * adding a subclass makes such a `when` fail to compile.
     */
    companion object
}
