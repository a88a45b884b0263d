package com.zennelor.glasses.core

/**
 * Why a `connect(...)` attempt didn't produce a usable connection.
 */
sealed class ConnectError {
    /** No glasses device was found. */
    object NoDeviceAvailable : ConnectError()

    /** The Bluetooth permission was refused. */
    object PermissionDenied : ConnectError()

    /** Bluetooth pairing with the glasses failed. */
    object PairingFailed : ConnectError()

    /** Registration is required before connecting. */
    object RegistrationRequired : ConnectError()

    /** A transport-level failure not covered above. */
    data class TransportFailure(val code: String, val message: String) : ConnectError() {
        /**
         * Empty companion is an extension receiver; data class equality compares code and message.
         */
        companion object
    }

    /**
     * Empty companion gives ConnectError a receiver for extension members declared elsewhere.
     */
    companion object
}
