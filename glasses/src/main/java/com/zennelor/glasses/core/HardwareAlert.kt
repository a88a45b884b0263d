package com.zennelor.glasses.core

/**
 * Inbound hardware alert raised when something on the device changes.
 */
sealed class HardwareAlert {
    /** Thermal state change. */
    data class ThermalWarning(val severity: ThermalSeverity) : HardwareAlert() {
        /**
         * The empty companion lets extension members be called on the type name; the other alerts
         * keep theirs for the same reason.
         */
        companion object
    }

    /** Temple folded shut. */
    object HingesClosed : HardwareAlert()

    /** Battery low. */
    object BatteryLow : HardwareAlert()

    /** Audio route change. */
    data class AudioRouteChanged(
        val newRoute: AudioRoute,
        val previousRoute: AudioRoute,
        val reason: AudioRouteChangeReason,
    ) : HardwareAlert() {
        companion object
    }

    /** Incoming or active call. */
    data class IncomingCall(
        val state: CallState,
        val phoneNumber: String?,
    ) : HardwareAlert() {
        /**
         * phoneNumber is nullable, so handlers must cope with a call that has no number.
         */
        companion object
    }

    /** App lifecycle transition. */
    data class AppLifecycleChanged(
        val fromState: AppLifecycleState,
        val toState: AppLifecycleState,
    ) : HardwareAlert() {
        companion object
    }

    /** Phone notification forwarded. */
    data class PhoneNotificationForwarded(
        val packageName: String,
        val title: String?,
        val body: String?,
    ) : HardwareAlert() {
        /**
         * Only packageName is guaranteed; title and body may each be null.
         */
        companion object
    }

    companion object
}
