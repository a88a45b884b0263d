package com.zennelor.glasses.core

/**
 * Why a session ended.
 */
public sealed class DisconnectCause {
    /**
     * The hierarchy is sealed, so a when without an else must cover every subclass; adding one
     * breaks such whens.
     */
    public object UserRequested : DisconnectCause()

    /**
     * The data class compares cause in equals and hashCode, so equal errors give equal causes.
     */
    public data class TransportFailure(public val cause: TransportError) : DisconnectCause() {
        public companion object
    }

    public object DeviceDroppedConnection : DisconnectCause()

    public object ThermalCritical : DisconnectCause()

    public object HingesClosed : DisconnectCause()

    /**
     * Simulator session expired, with the expiry [reason] and an optional [detail].
     */
    public data class SimulatorSessionExpired(
        public val reason: SessionExpireReason,
        public val detail: String?,
    ) : DisconnectCause() {
        public companion object
    }

    /**
     * Simulator session ended because the browser was closed.
     */
    public data class SimulatorBrowserClosed(
        public val reason: String,
    ) : DisconnectCause() {
        public companion object
    }

    /**
     * Simulator event quota ran out; carries the [eventsLimit] and an [upgradeUrl].
     */
    public data class SimulatorMeterExhausted(
        public val eventsLimit: Int,
        public val upgradeUrl: String,
    ) : DisconnectCause() {
        public companion object
    }

    public companion object
}
