/*
 * Requests and checks camera permission for Meta wearables and Android. The suspend flow first
 * waits up to five minutes for the SDK to report a status. If it isn't Granted, it waits for a
 * foreground Activity, launches the SDK's consent request, then polls every 500 ms for up to 30 s,
 * logging each stage. Statuses are compared by result class name.
 */
package com.zennelor.glasses.meta

import android.content.Context
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.HardwareBridge
import com.meta.wearable.dat.core.Wearables
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class MetaHardwareBridge(
  internal val applicationContext: Context,
  internal val eventLogger: EventLogger? = null,
  internal val foregroundTracker: ForegroundActivityTracker? = null,
) : HardwareBridge {

  /**
   * Ensure the wearables CAMERA permission is granted, requesting it from the
   * user when a foreground Activity can host the Meta AI consent sheet.
   *
   * Resolves the current permission status first, polling until the SDK
   * answers; any resolved status other than Granted triggers the request.
   */
  private suspend fun ensureWearablesCameraPermission() {
    // The loop keeps polling while the status is null, so an unreadable status counts as not yet
    // known until the five-minute timeout.
    val resolved = withTimeoutOrNull(5 * 60_000L) {
      var s = wearablesCameraStatus()
      while (s == null) {
        delay(500); s = wearablesCameraStatus()
      }
      s
    } ?: return       // SDK never resolved — can't reason about permission
    if (resolved == "Granted") return
    // Uses the current foreground Activity, or waits up to five minutes for one; with no tracker
    // or no Activity it returns without requesting.
    val activity = foregroundTracker?.current ?: foregroundTracker?.await(5 * 60_000L) ?: return
    // Rechecks because access may have been granted during that wait.
    if (wearablesCameraStatus() == "Granted") return

    eventLogger?.emit(com.zennelor.glasses.core.RuntimeEvent.Log(
      com.zennelor.glasses.core.LogLevel.INFO,
      "wearables camera permission: requesting (Meta AI consent)"))
    try {
      val intent = Wearables.RequestPermissionContract().createIntent(
        activity, com.meta.wearable.dat.core.types.Permission.CAMERA)
      @Suppress("DEPRECATION")
      activity.startActivityForResult(intent, 7403)
    } catch (e: Throwable) {
      eventLogger?.emit(com.zennelor.glasses.core.RuntimeEvent.Log(
        com.zennelor.glasses.core.LogLevel.WARN,
        "wearables camera permission: launch failed (${e.message})"))
    }
    // Consent is non-blocking: poll the status until it flips to Granted or 30 s pass.
    withTimeoutOrNull(30_000L) { while (wearablesCameraStatus() != "Granted") delay(500) }
    // Read again after polling so the log is right even when the 30 s timeout ended the loop.
    val finalStatus = wearablesCameraStatus()
    eventLogger?.emit(com.zennelor.glasses.core.RuntimeEvent.Log(
      if (finalStatus == "Granted") com.zennelor.glasses.core.LogLevel.INFO
      else com.zennelor.glasses.core.LogLevel.WARN,
      "wearables camera permission: ${if (finalStatus == "Granted") "granted" else "not granted"}"))
  }

  // Simple class name of the SDK's permission status, or null if it could not be read.
  private suspend fun wearablesCameraStatus(): String? {
    // getOrNull maps a failed check to null, which the caller treats as unresolved.
    return Wearables.checkPermissionStatus(
      com.meta.wearable.dat.core.types.Permission.CAMERA).getOrNull()?.javaClass?.simpleName
  }

  /**
   * Checks Android's own runtime CAMERA grant, apart from the SDK status.
   */
  internal fun hasCameraPermission(): Boolean =
    applicationContext.checkSelfPermission(android.Manifest.permission.CAMERA) ==
      android.content.pm.PackageManager.PERMISSION_GRANTED

  // Whether the app's manifest requests the CAMERA permission.
  internal fun cameraDeclared(): Boolean = try {
    val pm = applicationContext.packageManager
    val info = pm.getPackageInfo(applicationContext.packageName,
      android.content.pm.PackageManager.GET_PERMISSIONS)
    // A null permission list, or any lookup failure, counts as not declared.
    info.requestedPermissions?.any { it == android.Manifest.permission.CAMERA } ?: false
  } catch (e: Throwable) { false }

}
