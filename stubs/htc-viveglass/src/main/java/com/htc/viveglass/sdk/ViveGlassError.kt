// Stand-in for the HTC VIVE Glass SDK (not served): the errors its client throws, written from the
// callers. Not HTC's code.
package com.htc.viveglass.sdk

/** Errors a [com.htc.viveglass.sdk.client.ViveGlassClient] call throws. */
sealed class ViveGlassError(message: String) : Exception(message) {
    class UnRegisteredAppException : ViveGlassError("this app is not registered for the glasses")
    class NoPairedGlassesException : ViveGlassError("no glasses are paired")
    class GlassesNotWornException : ViveGlassError("the glasses are not being worn")
    class UnsupportedROMVersionException : ViveGlassError("the glasses firmware is not supported")
    class GlassesPermissionDeniedException(permission: Permission) :
        ViveGlassError("the wearer has not granted $permission on the glasses")
    class UnConnectedToServiceException : ViveGlassError("not connected to the glasses service")
}
