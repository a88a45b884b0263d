/*
 * Connects a shared core to Meta wearable hardware and obtains the Bluetooth and camera
 * permissions that the hardware needs. attachCore must run before initSdk, because initSdk's
 * coroutine requires a non-null core. Each permission helper finds a host activity through the
 * foreground tracker and asks once. It then polls the grant every 200 ms for up to 30 seconds and
 * logs whether it was granted. teardown disposes the tracker and system audio and then cancels the
 * scope, which ends all of the bridge's launched work.
 */
package com.zennelor.glasses.meta

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.LifecycleEventObserver
import com.zennelor.glasses.core.ActiveStreamInfo
import com.zennelor.glasses.core.AppLifecycleState
import com.zennelor.glasses.core.DeviceInfo
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.HardwareBridge
import com.zennelor.glasses.core.LogLevel
import com.zennelor.glasses.core.RealMetaCore
import com.zennelor.glasses.core.RuntimeEvent
import com.zennelor.glasses.core.SystemAudioBridge
import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.DeviceType
import com.meta.wearable.dat.display.Display
import com.meta.wearable.dat.display.views.VideoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex

class MetaHardwareBridge(
  internal val applicationContext: Context,
  private val activityProvider: (() -> Activity?)?,
  /** Optional sink for the bridge's runtime diagnostic events. */
  internal val eventLogger: EventLogger? = null,
) : HardwareBridge {

  /**
   * The SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope.
   * Once teardown cancels the scope, coroutines launched on it later are cancelled at once.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Tracks the frontmost Activity so the permission prompts below have a host
   * to present on. Null when the application context is not an [Application].
   */
  internal val foregroundTracker = (applicationContext.applicationContext as? Application)
    ?.let { ForegroundActivityTracker(it) }
  internal val stateMutex = Mutex()
  /** Set by [attachCore]. */
  internal var core: RealMetaCore? = null

  internal var deviceSession: DeviceSession? = null
  internal var streamSession: Stream? = null
  private var display: Display? = null

  private var activeVideoPlayer: VideoPlayer? = null
  private var videoErrorJob: Job? = null
  private var deviceSessionStateJob: Job? = null
  private var deviceSessionErrorJob: Job? = null
  private var streamSessionStateJob: Job? = null
  private var reachabilityJob: Job? = null
  internal var lastLinkConnected: Boolean? = null
  internal var currentDevice: DeviceInfo? = null

  private var videoCaptureJob: Job? = null
  internal var lastPhotoStartNanos: Long = 0L
  private var closingJob: Job? = null

  internal val systemAudio = SystemAudioBridge(applicationContext, eventLogger)

  private var thermalReceiver: BroadcastReceiver? = null
  private var phoneStateReceiver: BroadcastReceiver? = null
  private var lifecycleObserver: LifecycleEventObserver? = null
  private var lastLifecycleEmitted: AppLifecycleState = AppLifecycleState.DESTROYED
  private var notificationCollectorJob: Job? = null
  private var thermalListenerInstalled = false
  private var observersWired = false

  @Volatile private var armedStreamInfo: ActiveStreamInfo? = null

  @Volatile private var lastSeenDeviceType: DeviceType? = null

  /** Binds the bridge to [core] and hands it on to the system audio bridge. */
  fun attachCore(core: RealMetaCore) {
    // The core is stored before it is passed on, so the bridge and system audio are bound to the
    // same instance.
    this.core = core
    systemAudio.attachCore(core)
  }

  /**
   * Disposes the foreground tracker and system audio, then cancels all
   * coroutines owned by the bridge.
   */
  fun teardown() {
    foregroundTracker?.dispose()
    systemAudio.teardown()
    // Cancelling comes last, so the disposal calls above run before any work on the scope is
    // stopped.
    scope.cancel()
  }

  override fun initSdk(requestId: String) {
    scope.launch {
      // If attachCore has not run, requireNotNull throws inside this coroutine. Under the
      // SupervisorJob that failure stays in this child and does not cancel the scope.
      requireNotNull(core).invokeAction(Action.InitSdkRequest(requestId = requestId))
    }
  }

  /**
   * Ensure `BLUETOOTH_CONNECT` is granted.
   *
   * On API 31+ a missing grant is requested over the frontmost activity and
   * the call waits a bounded time for the user's choice. Below API 31 this is
   * a no-op.
   */
  internal suspend fun ensureBluetoothPermission() {
    // BLUETOOTH_CONNECT is a runtime permission only from API 31 on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    // An existing grant skips the prompt, so no dialog appears and nothing is logged.
    if (hasBluetoothConnect()) return

    // Use the frontmost activity if one is up, else wait a short time for one.
    val activity = foregroundTracker?.getCurrent()
      ?: foregroundTracker?.await(10_000L)
      ?: return
    eventLogger?.emit(RuntimeEvent.Log(LogLevel.INFO, "bluetooth permission: requesting"))
    // Any exception from the request is swallowed. The polling below then runs to its timeout and
    // logs "not granted".
    runCatching {
      activity.requestPermissions(
        arrayOf(
          Manifest.permission.BLUETOOTH_CONNECT,
          @Suppress("InlinedApi") Manifest.permission.BLUETOOTH_SCAN,
        ),
        REQUEST_CODE_BLUETOOTH,
      )
    }
    // Poll for the grant, bounded by a timeout so an unanswered dialog
    // does not block forever.
    withTimeoutOrNull(30_000) {
      // At 200 ms per check, the 30,000 ms bound allows about 150 checks before giving up.
      while (!hasBluetoothConnect()) {
        delay(200)
      }
    }
    // The result of withTimeoutOrNull is ignored, so the grant is checked again here to decide the
    // log level after either success or timeout.
    val granted = hasBluetoothConnect()
    eventLogger?.emit(
      RuntimeEvent.Log(
        if (granted) LogLevel.INFO else LogLevel.WARN,
        "bluetooth permission: " + (if (granted) "granted" else "not granted"),
      ),
    )
  }

  /**
   * The check is made against the application context, so it does not depend on which activity
   * showed the prompt.
   */
  private fun hasBluetoothConnect(): Boolean =
    applicationContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
      PackageManager.PERMISSION_GRANTED

  /**
   * When [cameraDeclared] holds, requests the Android `CAMERA` permission
   * and then the wearables camera permission; otherwise a no-op.
   */
  internal suspend fun ensureCameraPermission() {
    if (!cameraDeclared()) return
    ensureAndroidCameraPermission()
    // The Android CAMERA grant is requested before the wearables camera permission, never in
    // parallel. If no host activity appears, the first step returns early without a grant, and the
    // second step still runs.
    ensureWearablesCameraPermission()
  }

  private suspend fun ensureAndroidCameraPermission() {
    if (hasCameraPermission()) return

    // This step waits up to 300,000 ms (five minutes) for an activity, far longer than the 10,000
    // ms used for Bluetooth.
    val activity = foregroundTracker?.getCurrent()
      ?: foregroundTracker?.await(300_000L)
      ?: return
    // The grant is checked again because it may have arrived during the long wait for an activity.
    // This avoids showing a redundant prompt.
    if (hasCameraPermission()) return
    eventLogger?.emit(RuntimeEvent.Log(LogLevel.INFO, "camera permission: requesting"))
    runCatching {
      activity.requestPermissions(
        arrayOf(Manifest.permission.CAMERA),
        REQUEST_CODE_CAMERA,
      )
    }
    // This uses the same 200 ms polling as Bluetooth: about 150 checks within the 30-second bound.
    withTimeoutOrNull(30_000) {
      while (!hasCameraPermission()) {
        delay(200)
      }
    }
    val granted = hasCameraPermission()
    eventLogger?.emit(
      RuntimeEvent.Log(
        if (granted) LogLevel.INFO else LogLevel.WARN,
        "camera permission: " + (if (granted) "granted" else "not granted"),
      ),
    )
  }

  /**
   * Each prompt is passed its own request code, so the two permission requests can be told apart.
   */
  private companion object {
    const val REQUEST_CODE_BLUETOOTH = 7401
    const val REQUEST_CODE_CAMERA = 7402
  }
}
