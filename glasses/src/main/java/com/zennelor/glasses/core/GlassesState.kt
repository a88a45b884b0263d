package com.zennelor.glasses.core

/**
 * States of the connected-glasses lifecycle.
 */
sealed class GlassesState {
    /** The user has not registered yet. */
    object NotRegistered : GlassesState()

    /** Registered; no device yet. */
    object Registered : GlassesState()

    /** A device is available; connecting hasn't started yet. */
    data class DeviceDiscovered(val deviceId: String) : GlassesState() {
        /**
         * Empty companion objects, here and on the other states, let companion extension functions
         * be declared elsewhere. Removing one breaks any such extension.
         */
        companion object
    }

    /** Connection to the device is in progress. */
    data class Connecting(val deviceId: String) : GlassesState() {
        companion object
    }

    /** Wraps the device-session [ActiveState]. */
    data class Active(val state: ActiveState) : GlassesState() {
        companion object
    }

    /** Disconnected with a known cause. */
    data class Disconnected(val cause: DisconnectCause) : GlassesState() {
        companion object
    }

    companion object
}
