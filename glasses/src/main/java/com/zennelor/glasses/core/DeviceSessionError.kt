package com.zennelor.glasses.core

/**
 * Errors surfaced when starting a device session.
 */
public sealed class DeviceSessionError {
    /** No eligible device was available. */
    public object NoEligibleDevice : DeviceSessionError()

    /** A platform-level failure, identified by [code] and described by [message]. */
    public data class PlatformError(val code: String, val message: String) : DeviceSessionError() {
        public companion object
    }

    /**
     * The empty companion lets other files declare extensions callable as
     * DeviceSessionError.name().
     */
    public companion object
}
