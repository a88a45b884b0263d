/*
 * Closed set of capture failure reasons: the fixed reasons are singletons, and two carry details.
 */
package com.zennelor.glasses.core

sealed class CaptureError {
    object NotConnected        : CaptureError()
    object PermissionDenied    : CaptureError()
    object ThermalCritical     : CaptureError()
    object HingesClosed        : CaptureError()
    object CoexistenceBlocked  : CaptureError()
    object StreamPaused        : CaptureError()
    /**
     * Holds the name of the user toggle that disabled capture.
     */
    data class DisabledByUser(val toggle: String) : CaptureError() {
        companion object {}
    }
    /**
     * Carries the platform's error code and message, both as strings.
     */
    data class PlatformError(val code: String, val message: String) : CaptureError() {
        companion object {}
    }

    companion object {}
}
