/*
 * Maps the module's own camera and microphone kinds onto the vendor SDK's permission enum and
 * forwards requests and checks to the client of the active HTC transport. Neither entry point
 * throws: request logs vendor errors, and isGranted turns them into false.
 */
package com.zennelor.glasses.htc

import android.app.Activity
import com.htc.viveglass.sdk.Permission
import com.htc.viveglass.sdk.PermissionResult

/**
 * Requests and checks camera / microphone permissions through the client
 * of the currently connected HTC transport.
 */
object HtcGlassesPermissions {

    /** Permission kinds the [request] call accepts. */
    enum class Kind { CAMERA, MICROPHONE }

    private fun toVendor(kind: Kind): Permission = when (kind) {
        Kind.CAMERA -> Permission.CAMERA
        Kind.MICROPHONE -> Permission.MICROPHONE
    }

    /**
     * Asks the vendor client to request [kind] for [activity]. Does nothing
     * when no HTC transport is connected; vendor errors are logged.
     */
    fun request(activity: Activity, kind: Kind) {
        // The client is looked up on every call rather than cached, so a request made while
        // disconnected is dropped, not queued for later.
        val client = HtcEagleTransport.activeClient()
        if (client == null) {
            HtcLog.w("permissions", "request ignored — no HTC transport is connected")
            return
        }
        try {
            client.requestPermission(activity, toVendor(kind))
        } catch (t: Throwable) {
            HtcLog.w("permissions", "request_error=${t.javaClass.simpleName}:${t.message}")
        }
    }

    /**
     * True iff the vendor client reports [kind] as granted. False when no
     * transport is connected or the check fails.
     */
    fun isGranted(kind: Kind): Boolean {
        val client = HtcEagleTransport.activeClient() ?: return false
        return try {
            // Any result other than GRANT counts as not granted.
            client.checkPermission(toVendor(kind)) == PermissionResult.GRANT
        } catch (_: Throwable) {
            false
        }
    }
}
