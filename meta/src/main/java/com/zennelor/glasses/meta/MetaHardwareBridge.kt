/*
 * Holds file-private tuning constants: a display log tag, millisecond waits and timeouts for
 * registration, permission grants, session start, stream close, photo grab and camera activity,
 * plus distinct request codes 7401 to 7404 and video-stream arm retry settings.
 */
package com.zennelor.glasses.meta

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.zennelor.glasses.core.ActiveStreamInfo
import com.zennelor.glasses.core.AppLifecycleState
import com.zennelor.glasses.core.AudioChunk
import com.zennelor.glasses.core.AudioChunkConfig
import com.zennelor.glasses.core.AudioRecordConfigWire
import com.zennelor.glasses.core.BridgeError
import com.zennelor.glasses.core.CallState
import com.zennelor.glasses.core.CaptureError
import com.zennelor.glasses.core.DeviceInfo
import com.zennelor.glasses.core.DisplayNode
import com.zennelor.glasses.core.EarconSound
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.HardwareBridge
import com.zennelor.glasses.core.LogLevel
import com.zennelor.glasses.core.OpenStreamConfig
import com.zennelor.glasses.core.PhotoFormat
import com.zennelor.glasses.core.RealMetaCore
import com.zennelor.glasses.core.RegistrationOutcome
import com.zennelor.glasses.core.Resolution
import com.zennelor.glasses.core.RuntimeEvent
import com.zennelor.glasses.core.SpeakConfigWire
import com.zennelor.glasses.core.SttConfigWire
import com.zennelor.glasses.core.SystemAudioBridge
import com.zennelor.glasses.core.ThermalSeverity
import com.zennelor.glasses.core.VideoCaptureConfig
import com.zennelor.glasses.core.VideoFrame
import com.zennelor.glasses.core.VideoFrameConfig
import com.zennelor.glasses.core.VideoFrameFormat
import com.zennelor.glasses.core.clampStreamFrameRate
import com.zennelor.glasses.core.deviceTypeWireId
import com.zennelor.glasses.core.notifications.ZennelorNotificationListenerService
import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.addStream
import com.meta.wearable.dat.camera.removeStream
import com.meta.wearable.dat.camera.types.CaptureError as MetaCaptureError
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.camera.types.VideoQuality
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceType
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.RegistrationState
import com.meta.wearable.dat.display.Display
import com.meta.wearable.dat.display.addDisplay
import com.meta.wearable.dat.display.removeDisplay
import com.meta.wearable.dat.display.types.DisplayConfiguration
import com.meta.wearable.dat.display.types.DisplayState
import com.meta.wearable.dat.display.views.ContentScope
import com.meta.wearable.dat.display.views.VideoPlayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Log tag for Meta display diagnostics.
private const val DISPLAY_LOG_TAG: String = "ZennelorDisplay"

// --- Registration -------------------------------------------------------

private const val REGISTRATION_ACTIVITY_WAIT_MS: Long = 10000

private const val REGISTRATION_HINT_MS: Long = 15000

// --- Short-lived permission activities ----------------------------------

private const val BLUETOOTH_PERMISSION_REQUEST_CODE: Int = 7401
private const val BLUETOOTH_GRANT_WAIT_MS: Long = 30000
private const val CAMERA_PERMISSION_REQUEST_CODE: Int = 7402
private const val WEARABLES_CAMERA_REQUEST_CODE: Int = 7403
private const val RECORD_AUDIO_PERMISSION_REQUEST_CODE: Int = 7404
private const val CAMERA_GRANT_WAIT_MS: Long = 30000
private const val SESSION_START_WAIT_MS: Long = 8000
private const val STREAM_CLOSE_WAIT_MS: Long = 3000
private const val PHOTO_FRAME_GRAB_MS: Long = 8000

// Video-stream arm retry tuning.
private const val STREAM_START_TIMEOUT_MS: Long = 12000
private const val STREAM_ARM_ATTEMPTS: Int = 3
private const val STREAM_RETRY_SETTLE_MS: Long = 600
/**
 * Three attempts at the 12000 ms start timeout add up to 36000 ms, more than this 27000 ms figure,
 * before counting any 600 ms settle pauses.
 */
private const val ARM_TOTAL_BUDGET_MS: Long = 27000

private const val CAMERA_ACTIVITY_WAIT_MS: Long = 300000

/*
 * Connects a shared core to Meta wearable hardware and obtains the Bluetooth and camera
 * permissions that the hardware needs. attachCore must run before initSdk, because initSdk's
 * coroutine requires a non-null core. Each permission helper finds a host activity through the
 * foreground tracker and asks once. It then polls the grant every 200 ms for up to 30 seconds and
 * logs whether it was granted. teardown disposes the tracker and system audio and then cancels the
 * scope, which ends all of the bridge's launched work.
 */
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
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e ->
            Log.w("Zennelor", "coroutine failed: ${e.message}")
        })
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
  private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null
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
      requireNotNull(core)
      initSdkTask(requestId)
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
    val activity = foregroundTracker?.current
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
    val activity = foregroundTracker?.current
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


/*
 * Requests and checks camera permission for Meta wearables and Android. The suspend flow first
 * waits up to five minutes for the SDK to report a status. If it isn't Granted, it waits for a
 * foreground Activity, launches the SDK's consent request, then polls every 500 ms for up to 30 s,
 * logging each stage. Statuses are compared by result class name.
 */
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

/*
 * Bridges the core's hardware requests to the Meta wearables SDK. Each overridden entry point
 * launches a coroutine in scope, so the caller returns at once and registration results come back
 * later through core with the same request id. Device-session create and start are handed to run
 * helpers along with this bridge. Stopping takes the held session under stateMutex, cancels its
 * two job handles and then stops it. Registration and the audio permission request both need an
 * Activity and fall back to foregroundTracker with bounded waits.
 */
/**
 * Every Activity lookup falls back to foregroundTracker, so with no tracker and no Activity from
 * activityProvider, registration never calls the SDK's startRegistration and the permission
 * request returns early.
 */
    /**
     * Requests `android.permission.RECORD_AUDIO` when the app declares it and
     * it is not granted yet. Apps that don't declare it are left untouched.
     *
     * The request needs an Activity, so without a foreground one this waits
     * (bounded) for it and skips the request if none shows up. After the
     * request the grant is polled for a bounded time and the outcome is
     * logged. Denial does not throw.
     */
    internal suspend fun ensureRecordAudioPermission() {
        if (!audioDeclared()) return // optional — not declared, not requested
        // Checked before any Activity lookup, so an app that already holds the grant never waits
        // on the tracker.
        if (hasRecordAudioPermission()) return
        // Bounded wait for an Activity Context; none ⇒ skip, never throw.
        val bindActivity = foregroundTracker?.current
            ?: foregroundTracker?.await(AUDIO_GRANT_TIMEOUT_MS)
            ?: return
        if (hasRecordAudioPermission()) return // granted during the bounded wait
        eventLogger?.emit(
            RuntimeEvent.Log(
                LogLevel.INFO,
                "record_audio permission: requesting",
            ),
        )
        // Any exception from the request is dropped; the polling below still runs and logs not
        // granted unless the grant appears within the poll window.
        runCatching {
            bindActivity.requestPermissions(
                arrayOf(android.Manifest.permission.RECORD_AUDIO),
                AUDIO_PERMISSION_REQUEST_CODE,
            )
        }
        // Poll the grant state for up to 30 s to give the user time to answer the prompt.
        withTimeoutOrNull(GRANT_POLL_TIMEOUT_MS) {
            // On expiry withTimeoutOrNull cancels the delay and returns null; that result is
            // ignored because the grant is read again below.
            while (!hasRecordAudioPermission()) {
                delay(GRANT_POLL_STEP_MS)
            }
        }
        // Read again after the poll, so the logged outcome matches the real state even when the
        // timeout fired.
        val granted = hasRecordAudioPermission()
        eventLogger?.emit(
            RuntimeEvent.Log(
                if (granted) LogLevel.INFO else LogLevel.WARN,
                "record_audio permission: ${if (granted) "granted" else "not granted"}",
            ),
        )
        // Not a hard throw: a declined or unanswered prompt must not abort the caller.
    }

    /** `RECORD_AUDIO == PERMISSION_GRANTED` — the authoritative grant read. */
    private fun hasRecordAudioPermission(): Boolean =
        applicationContext.checkSelfPermission(
            android.Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    /** Whether the app's manifest declares `RECORD_AUDIO`; false if it can't be read. */
    private fun audioDeclared(): Boolean = runCatching {
        // GET_PERMISSIONS is needed for requestedPermissions to be filled; a missing package or
        // any other exception makes audioDeclared false via getOrDefault.
        val pkg = applicationContext.packageManager
            .getPackageInfo(applicationContext.packageName, PackageManager.GET_PERMISSIONS)
        // requestedPermissions can be null when nothing is requested, and the == true check turns
        // that into false.
        pkg.requestedPermissions?.contains(android.Manifest.permission.RECORD_AUDIO) == true
    }.getOrDefault(false)

    /**
     * Only two outcomes are ever sent from here, AlreadyRegistered or Registered; if the
     * registration state never matches, the coroutine stays suspended and no result is reported.
     */
    override fun startRegistration(requestId: String) {
        scope.launch {
            // Check the SDK's current registration before calling
            // startRegistration() so an already registered app is reported as such.
            val current = Wearables.registrationState.value
            // The flow's current value is read once; any other state goes on to the handoff.
            if (current == RegistrationState.REGISTERED) {
                core?.onRegistrationResult(requestId, RegistrationOutcome.AlreadyRegistered)
                return@launch
            }
            eventLogger?.emit(
                RuntimeEvent.Log(
                    LogLevel.INFO,
                    "registration: app not registered — starting handoff",
                ),
            )
            // Prefer the provided Activity, then the tracked foreground one,
            // waiting up to 10 s for one to appear.
            val activity: android.app.Activity? = activityProvider?.invoke()
                ?: foregroundTracker?.current
                ?: foregroundTracker?.await(10_000L)
            // Without an Activity the SDK call is skipped, but the waits below still watch
            // registrationState, so a registration reached another way is still reported.
            if (activity != null) {
                try {
                    Wearables.startRegistration(activity)
                } catch (e: Throwable) {
                    // Ignored; the bounded wait below still runs.
                }
            }
            // Bound the Meta-handoff wait to 15 seconds.
            val handoffStarted = withTimeoutOrNull(15_000L) { awaitRegisteredState() }
            // null means awaitRegistrationStart did not finish within 15 s, so the code logs a
            // hint and waits on registrationState with registrationStateReached as the predicate.
            if (handoffStarted == null) {
                eventLogger?.emit(
                    RuntimeEvent.Log(
                        LogLevel.WARN,
                        "registration: still waiting — are the glasses awake and connected in the Meta AI app?",
                    ),
                )

                // No timeout here: wait as long as the user takes to
                // complete pairing in the Meta AI app.
                Wearables.registrationState.first { isRegistered(it) }
            }
            eventLogger?.emit(
                RuntimeEvent.Log(
                    LogLevel.INFO, "registration: registered",
                ),
            )
            // Reached from both paths, the 15 s handoff or the unbounded wait, so either one
            // reports Registered.
            core?.onRegistrationResult(requestId, RegistrationOutcome.Registered)
        }
    }

    /**
     * Creates the device session for [deviceId].
     *
     * @param requestId correlation id reported back with the result.
     */
    override fun createDeviceSession(
        requestId: String,
        deviceId: String?,
    ) {
        // Launched in scope, so this returns before the session is created; requestId and this
        // bridge go to runCreateDeviceSession unchanged.
        scope.launch {
            createDeviceSessionAction(deviceId, requestId)
        }
    }

    /** Starts the device session held by this bridge for [requestId]. */
    override fun startDeviceSession(requestId: String) {
        scope.launch {
            startDeviceSessionWork(requestId)
        }
    }

    /** Close and release the DAT device session held by this bridge. */
    override fun stopDeviceSession() {
        // Takes no requestId and reports no result; with no held session every step in
        // resetDeviceSession acts on null and does nothing.
        scope.launch {
            resetDeviceSession()
        }
    }

    /**
     * Clearing deviceSession inside stateMutex means a second reset running alongside gets null
     * and skips stop, so each session is stopped by at most one caller.
     */
    private suspend fun resetDeviceSession() {
        // Snapshot + clear under the lock, stop outside the lock.
        val screen = stateMutex.withLock {
            val live = deviceSession
            deviceSession = null
            live
        }
        // Cancel the per-session state + error collectors before `session.stop()`.
        deviceSessionStateJob?.cancel()
        deviceSessionStateJob = null
        deviceSessionErrorJob?.cancel()
        deviceSessionErrorJob = null
        // Runs after the lock is released, so other holders of stateMutex aren't blocked while the
        // session shuts down.
        screen?.stop()
    }

/*
 * Connects the app's hardware-bridge contract to a camera stream from the upstream Meta SDK, and
 * hands audio work to a system-audio bridge. Camera work starts on the bridge-owned scope, and
 * each public call returns at once. The current stream and device session are kept as shared state
 * behind a mutex. Any launched close is finished even if it is cancelled later. Hardware observers
 * are wired once and removed in the reverse call, and a guard flag makes both calls safe to
 * repeat.
 */
/**
 * Holds one camera stream at a time. The open and close paths share streamSession, deviceSession
 * and armedStreamInfo.
 */
    /** Launches the stream open on the bridge-owned scope and returns. */
    override fun openStream(requestId: String, config: OpenStreamConfig) {
        // The caller gets nothing back from this call, and the open runs concurrently with it. Two
        // quick calls can therefore race each other.
        scope.launch { openStream(config, requestId) }
    }

    /** Cancels any previous close job and tears the stream down. */
    override fun closeStream() {
        // The teardown runs under NonCancellable so it completes even if
        // this close job is later cancelled by another close.
        closingJob?.cancel()
        // Cancelling the earlier job stops it only before it enters the NonCancellable block. Once
        // inside that block, its teardown runs to the end.
        closingJob = scope.launch {
            withContext(NonCancellable) { teardownStreamNow() }
        }
    }

    /** Returns active stream metadata, or null if no stream is open. */
    fun activeStreamInfo(): ActiveStreamInfo? = armedStreamInfo

    /** Clears the active stream under [stateMutex], detaches it from the device session and stops it. */
    internal suspend fun teardownStreamNow() {
        // Step 1 — Clear the armed stream info and take the stream out
        // under the mutex.
        armedStreamInfo = null

        // The stream is taken and nulled in one locked step, so only one caller ever gets it. A
        // second close sees null and returns early. armedStreamInfo was cleared first, so
        // activeStreamInfo already reports no stream while the teardown is still running.
        val session = stateMutex.withLock { streamSession.also { streamSession = null } }

        // Step 2 — Cancel the state collector of the session.
        streamSessionStateJob?.cancel()
        // The state collector is cancelled even when no stream is open, so a stale collector
        // cannot outlive its stream.
        streamSessionStateJob = null

        // Nothing below runs without a stream. This stops repeat closes from detaching a stream
        // twice.
        if (session == null) return

        // Step 3 — Detach the stream from the DeviceSession.
        stateMutex.withLock { deviceSession }?.removeStream()

        // Step 4 — Stop the stream, bounded by 3 s; failures are ignored.
        runCatching { withTimeoutOrNull(3_000) { teardownStreamSession(session) } }

        // This log runs whether the stop finished, timed out after 3 s or threw.
        Log.i("Zennelor", "stream: closed (WARP channel torn down)")
    }

    /** Stops [stream] and waits until it reports STOPPED or CLOSED. */
    private suspend fun teardownStreamSession(stream: Stream) {
        stream.stop()
        stream.awaitStoppedState()
    }

    /** Launches the photo capture on the bridge-owned scope. */
    override fun capturePhoto(requestId: String, format: PhotoFormat, frameGrab: Boolean) {
        // The capture runs concurrently and this call returns at once.
        scope.launch { capturePhotoTask(requestId, frameGrab) }
    }

    /** Launches the video capture on the bridge-owned scope; cancellable via [abortVideoCapture]. */
    override fun captureVideo(requestId: String, config: VideoCaptureConfig) {
        // Only the newest job is kept. If two captures overlap, abortVideoCapture can reach only
        // the later one.
        videoCaptureJob = scope.launch {
            captureVideoTask(config, requestId)
        }
    }

    /**
     * Cancels the in-flight [captureVideo] job, or reports a failure via
     * [RealMetaCore.onVideoCaptured] if none was in flight.
     */
    override fun abortVideoCapture(requestId: String) {
        // The handle is read and cleared before cancelling. A second abort for the same capture
        // therefore takes the no_video_in_flight branch.
        val job = videoCaptureJob
        videoCaptureJob = null
        if (job != null) {
            job.cancel()
        } else {
            // When nothing is running, the abort is reported back as a failed capture with a null
            // result.
            core?.onVideoCaptured(
                requestId,
                null,
                BridgeError("no_video_in_flight", "abortVideoCapture called with no in-flight capture"),
            )
        }
    }

    // ---------------------------------------------------------------------
    // Audio record / STT / TTS / earcon
    // ---------------------------------------------------------------------

    override fun recordAudio(requestId: String, config: AudioRecordConfigWire) {
        // Audio goes to the phone's system audio bridge, built with this bridge.
        systemAudio.recordAudio(requestId, config)
    }

    override fun startSttSession(requestId: String, config: SttConfigWire) {
        systemAudio.startSttSession(requestId, config)
    }

    override fun stopSttSession() {
        systemAudio.stopSttSession()
    }

    override fun speak(requestId: String, text: String, config: SpeakConfigWire) {
        systemAudio.speak(requestId, text, config)
    }

    override fun cancelSpeak() {
        systemAudio.cancelSpeak()
    }

    override fun earcon(sound: EarconSound, volume: Float) {
        systemAudio.earcon(sound, volume)
    }

    /** Idempotent. Wires the thermal, headset, phone-state, lifecycle and notification observers. */
    override fun startHardwareObservers() {
        // This makes repeat calls do nothing until stopHardwareObservers resets the flag.
        if (observersWired) return
        // The flag is set before wiring starts, so a wire step that runs this method again finds
        // it already marked.
        observersWired = true

        wireThermal()
        wireHeadset()
        wirePhoneState()
        wireLifecycle()
        wireNotifications()
    }

    /** Inverse of [startHardwareObservers]. Idempotent. */
    override fun stopHardwareObservers() {
        // This makes the method do nothing unless start has run since the last stop.
        if (!observersWired) return

        // 1) Thermal — PowerManager listener removal
        val ctx = applicationContext
        if (thermalListenerInstalled) {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
            thermalListener?.let { l -> runCatching { pm?.removeThermalStatusListener(l) } }
            thermalListener = null
            thermalListenerInstalled = false
        }

        // 2) Headset — audio route observer
        systemAudio.stopRouteObserver()

        // 3) Phone state — BroadcastReceiver unregister
        runCatching {
            // unregisterReceiver throws if the receiver is not registered. runCatching absorbs
            // that so the remaining steps still run.
            phoneStateReceiver?.let { ctx.unregisterReceiver(it) }
        }

        // 4) Lifecycle — ProcessLifecycleOwner observer removal (main thread)
        lifecycleObserver?.let {
            // The androidx Lifecycle registry requires observers to be removed on the main thread.
            // The removal therefore runs later, and it uses the captured observer rather than the
            // field that is nulled below.
            Handler(Looper.getMainLooper()).post {
                runCatching { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
            }
        }

        // 5) Notifications — cancel the collector
        notificationCollectorJob?.cancel()
        // Cancelling the job ends the collection. The handle is nulled so a later start creates a
        // new one.
        notificationCollectorJob = null

        // Reset handles so a subsequent start re-wires fresh.
        phoneStateReceiver = null
        lifecycleObserver = null
        // Clearing the flag last lets the next startHardwareObservers call wire everything again.
        observersWired = false
    }

    /**
     * Answered by systemAudio, the same as the other audio calls.
     */
    override fun hasMicPermission(): Boolean = systemAudio.hasMicPermission()

    /** Flow of [VideoFrame]s from the armed stream; closes at once if the stream cannot be opened. */
    fun videoFramesFlow(config: VideoFrameConfig): Flow<VideoFrame> = callbackFlow {
        // The frame rate is clamped to at least 1. For example, 0 or -5 become 1, and 30 stays 30.
        val fps = config.frameRate.coerceAtLeast(1)
        // A null here means the stream could not be armed. The flow then ends without emitting any
        // frame.
        val s = ensureStreamArmed(config.resolution, fps)
        if (s == null) {
            Log.w("Zennelor", "video_frames: stream open failed — closing flow")
            close()
            return@callbackFlow
        }
        // The frame job runs on the bridge scope, not the flow's scope, and gets the producer
        // scope to send frames into. This means the flow's own cancellation does not stop the job.
        val job = scope.launch {
            s.videoStream.collect(
                VideoFrameCollector(
                    config.format == VideoFrameFormat.RAW_YUV, Ref.BooleanRef(), this@MetaHardwareBridge,
                    Ref.BooleanRef().apply { element = true }, Ref.LongRef().apply { element = Long.MIN_VALUE },
                    Ref.LongRef().apply { element = Long.MIN_VALUE }, this@callbackFlow, config,
                ),
            )
        }
        // This suspends until the collector stops or the channel closes. It then cancels the frame
        // job, which is the only link between the two lifetimes.
        awaitClose { job.cancel() }
    }

    /** Flow of [AudioChunk]s from the system audio bridge. */
    fun audioChunksFlow(config: AudioChunkConfig): Flow<AudioChunk> =
        systemAudio.audioChunksFlow(config)

/*
 * Arms a camera stream on a wearable device session and keeps it at STREAMING for callers of this
 * HardwareBridge. ensureStreamArmed waits out any pending close job, refuses while the stream or
 * session is paused, then either reuses a live stream or adds a new one through the device
 * session, and finally waits for STREAMING. deviceSession and streamSession are shared state read
 * and written under stateMutex. armedStreamInfo records the resolution and clamped frame rate of
 * the last stream that was started.
 */
    /**
     * Returns a stream in STREAMING state, reusing a live one when possible. Up to three
     * attempts within [ARM_WALL_CLOCK_MS]; a first attempt that got no stream is retried
     * on the same session, later ones tear down and re-create the device session.
     * Returns null when the stream is paused or no attempt succeeded.
     */
    suspend fun ensureStreamArmed(resolution: Resolution, frameRate: Int): Stream? {
        val quality = mapQuality(resolution)
        val fps = clampStreamFrameRate(frameRate)
        // The deadline is computed once: 27_000 ms × 1_000_000 = 27e9 ns ahead. It is checked only
        // at the top of each attempt, so an attempt already under way, with its 12 s wait and 600
        // ms delay, runs to its end.
        val armDeadlineNanos = System.nanoTime() + ARM_WALL_CLOCK_MS * 1_000_000L
        repeat(3) { attempt ->
            if (System.nanoTime() >= armDeadlineNanos) {
                Log.w(TAG, "ensureStream: arm budget (${ARM_WALL_CLOCK_MS}ms) exhausted \u2014 giving up")
                return null
            }
            closingJob?.let {
                it.cancel()
                it.join()
            }
            // Arming while paused would drop the connection.
            val pausedNow = stateMutex.withLock {
                streamSession?.state?.value == StreamState.PAUSED ||
                    deviceSession?.state?.value == DeviceSessionState.PAUSED
            }
            if (pausedNow) {
                Log.w(TAG, "ensureStream: stream PAUSED (observer-lag window) \u2014 refusing arm to avoid connection drop")
                return null
            }
            // The prior stream is reused only in STREAMING, STARTED or STARTING. Any other state,
            // or no prior stream, leads to a new stream being added.
            val prior = stateMutex.withLock { streamSession }
            val priorState = prior?.state?.value
            val stream: Stream? = prior?.takeIf {
                priorState == StreamState.STREAMING ||
                    priorState == StreamState.STARTED ||
                    priorState == StreamState.STARTING
            }?.let {
                Log.i(TAG, "ensureStream: reuse ($priorState)")
                it
            } ?: run {
                val session = ensureDeviceSessionStarted()
                if (session == null) {
                    Log.w(TAG, "ensureStream: deviceSession NULL")
                    null
                } else {
                    Log.i(
                        TAG,
                        "ensureStream: arming (priorStream=${priorState ?: "none"}, session=${session.state.value}" +
                            ", q=$quality, fps=$fps, try ${attempt + 1})",
                    )
                    try {
                        // addStream returns a Result. getOrNull turns a failure into null, which
                        // is logged and leaves this attempt without a stream.
                        val addResult = session.addStream(StreamConfiguration(quality, fps))
                        val added = addResult.getOrNull()
                        if (added == null) {
                            Log.w(
                                TAG,
                                "ensureStream: addStream FAILED ($addResult; priorStream=${priorState ?: "none"}" +
                                    ", session=${session.state.value})",
                            )
                        }
                        // The new stream is started before it is published to streamSession and
                        // observed, and armedStreamInfo is set last.
                        added?.also {
                            it.start()
                            stateMutex.withLock { streamSession = it }
                            attachStreamSessionObserver(it)
                            armedStreamInfo = ActiveStreamInfo(resolution, fps)
                        }
                    } catch (e: Throwable) {
                        Log.w(TAG, "ensureStream: EXCEPTION ${e.message}")
                        null
                    }
                }
            }
            if (stream != null) {
                // If the stream is already STREAMING, the wait is skipped. Otherwise the call
                // waits up to 12 s for the first STREAMING state, and withTimeoutOrNull yields
                // null on timeout.
                val up = stream.state.value == StreamState.STREAMING ||
                    withTimeoutOrNull(12_000L) { stream.state.first { it == StreamState.STREAMING } } != null
                if (up) {
                    Log.i(TAG, "ensureStream: STREAMING")
                    return stream
                }
                Log.w(TAG, "ensureStream: stuck in ${stream.state.value} (try ${attempt + 1})")
            }
            val stalledStream = stream != null
            // Worked trace: on attempt 0, addStream fails, so there is only a 600 ms delay. On
            // attempt 1, a stream is added but stuck, so teardownStreamNow and resetDeviceSession
            // run before the next try. A stuck stream on attempt 0 also escalates.
            if (attempt == 0 && !stalledStream) {
                Log.i(TAG, "ensureStream: gentle retry on same session (no teardown)")
                delay(600L)
            } else {
                Log.w(TAG, "ensureStream: escalating \u2014 re-creating session (try ${attempt + 1})")
                teardownStreamNow()
                resetDeviceSession()
                delay(600L)
            }
        }
        // This is reached only when all three attempts fell through. The last attempt still ran
        // its teardown or delay before this point.
        Log.w(TAG, "ensureStream: failed to reach STREAMING after 3 attempts")
        return null
    }

/*
 * Drives the glasses' lens display through a device session. showDisplay first gets a live Display
 * from ensureDisplayStarted, then retires any earlier video and sends the new content. If that
 * content yields a video player, the player becomes active and a launched job watches its errors.
 * clearDisplay tears the same state down in reverse. deviceSession, display and activeVideoPlayer
 * are shared between these calls and the watcher, so each read or swap of them happens under
 * stateMutex.
 */
    // ---- Display ----

    // Shows a rendered node on the lens. If the sent content produced a video player, it
    // becomes the active player, is started, and a watcher for its errors is launched.
    suspend fun showDisplay(root: DisplayNode, onSelect: (String) -> Unit, onBack: (() -> Unit)? = null) {
        val disp = ensureDisplayStarted() ?: return
        stopActiveVideo()   // retire any previous on-lens video
        // The content lambda fills this holder when the sent content creates a video player, and
        // it stays null otherwise.
        val player = Ref.ObjectRef<VideoPlayer?>()
        disp.sendContent {
            showDisplayContent(player, root, onSelect, this)
        }
        val p = player.element ?: return   // no video player in the content
        val videoUrl = (root as? DisplayNode.Video)?.url
        // The ownership is recorded under the lock, so the watcher and stopActiveVideo agree on
        // which player is current.
        stateMutex.withLock { activeVideoPlayer = p }
        try { p.play() } catch (_: Throwable) { /* ignored */ }
        videoErrorJob = scope.launch {
            // This suspends until the player emits its first error, and the predicate accepts any
            // value.
            val error = p.errors.first { true }
            // Retire the player only if it is still the active one.
            val owned = stateMutex.withLock {
                (activeVideoPlayer === p).also { if (it) activeVideoPlayer = null }
            }
            if (!owned) return@launch
            android.util.Log.w("MetaHardwareBridge", "video player error for $videoUrl: $error")
            try { p.close() } catch (_: Throwable) { /* best-effort cleanup */ }
        }
    }

    // Retires the active video player, forgets the display and removes it from the device
    // session. Failures while removing it are ignored.
    suspend fun clearDisplay() {
        stopActiveVideo()
        // The display is swapped to null under the lock, so a repeated call finds nothing and
        // returns before touching the session.
        val had = stateMutex.withLock { display.also { display = null } } ?: return
        try {
            val session = stateMutex.withLock { deviceSession }
            if (session != null) session.removeDisplay()
        } catch (_: Throwable) { /* best-effort teardown */ }
    }

    // Closes the active video player (if any) and cancels its error watchdog.
    private suspend fun stopActiveVideo() {
        val player = stateMutex.withLock { activeVideoPlayer.also { activeVideoPlayer = null } }
        videoErrorJob?.cancel()
        videoErrorJob = null
        if (player != null) {
            try { player.close() } catch (_: Throwable) { /* best-effort cleanup */ }
        }
    }

    // True if any known device reports that it is display capable; false on any failure.
    fun isDisplayCapable(): Boolean =
        runCatching { Wearables.devices.value.any { Wearables.devicesMetadata[it]?.value?.isDisplayCapable() == true } }.getOrDefault(false)

    // (Re)starts the Display if it isn't alive, reusing a STARTED or STARTING one rather than
    // adding a second. The device session is ensured first; failures after that yield null.
    private suspend fun ensureDisplayStarted(): Display? {
        // Only the read is locked, and the state is checked after the lock is released.
        val existing = stateMutex.withLock { display }
        if (existing != null) {
            val s = existing.state.value
            // Reuse only if it's starting or started; otherwise add a new one.
            if (s == com.meta.wearable.dat.display.types.DisplayState.STARTED ||
                s == com.meta.wearable.dat.display.types.DisplayState.STARTING
            ) return existing
        }
        return try {
            val session = ensureDeviceSessionStarted() ?: return null
            val d = session.addDisplay(DisplayConfiguration()).getOrNull() ?: return null
            stateMutex.withLock { display = d }
            // This waits at most 2000 ms for STARTED but returns d even after a timeout, so a
            // later call reuses it while it is still STARTING.
            withTimeoutOrNull(2_000) { d.state.first { it == DisplayState.STARTED } }
            d
        } catch (t: Throwable) {
            null
        }
    }

/*
 * Bridges the core glasses interface to the wearables SDK: it starts and reuses a device session,
 * turns SDK device records into core DeviceInfo values, and maps SDK quality, device-type and
 * capture-error values to core ones. Sessions are created under stateMutex, and the observer
 * collectors are launched before start() is called. The wait for STARTED happens after the lock is
 * released. Each observer runs as one replaceable Job in the shared scope; attaching a new one
 * cancels the one it replaces. Outgoing audio skips the session and goes to a SystemAudioBridge.
 */
    /**
     * Returns the live session, or null only when createSession fails. A session that never
     * reaches STARTED within 8 seconds is still returned, so callers must check its state
     * themselves.
     */
    internal suspend fun ensureDeviceSessionStarted(): DeviceSession? {
        val session = stateMutex.withLock {
            val existing = deviceSession
            if (existing != null) {
                val s = existing.state.value
                // Any state other than STOPPED or STOPPING counts as reusable, including one that
                // has not finished starting.
                if (s != DeviceSessionState.STOPPED && s != DeviceSessionState.STOPPING) {
                    return@withLock existing
                }
                // Observers of a stopped session are cancelled before it is dropped, so they
                // cannot report on the replacement's behalf.
                deviceSessionStateJob?.cancel()
                deviceSessionStateJob = null

                deviceSessionErrorJob?.cancel()
                deviceSessionErrorJob = null

                deviceSession = null
            }
            // Refreshes the camera permission status; the result and any failure are ignored.
            runCatching { Wearables.checkPermissionStatus(Permission.CAMERA) }
            val newSession =
                Wearables.createSession(AutoDeviceSelector()).getOrNull() ?: return@withLock null
            deviceSession = newSession
            // Collectors are launched before start() so that the transitions start() triggers have
            // a listener.
            attachDeviceSessionObserver(newSession)
            newSession.start()
            newSession
        }

        if (session == null) return null

        // Fast path: no wait and no log when the session is already up.
        if (session.state.value == DeviceSessionState.STARTED) {
            return session
        }

        val stateBeforeWait = session.state.value
        val tWait = System.nanoTime()
        // The wait runs outside the mutex, so other callers are not blocked for up to 8 seconds.
        val reachedStarted =
            withTimeoutOrNull(8_000) {
                session.state.first { it == DeviceSessionState.STARTED }
            } != null
        // Nanoseconds to milliseconds, e.g. 8_000_000_000 ns gives 8000 ms on timeout.
        val waitedMs = (System.nanoTime() - tWait) / 1_000_000
        Log.i(
            TAG,
            "device session: await STARTED from=$stateBeforeWait -> ${if (reachedStarted) "STARTED" else "TIMEOUT"} after ${waitedMs}ms",
        )

        return session
    }

    /**
     * Uses only the first known device. When there is none, or its metadata is missing, it falls
     * back to "unknown", a default name, empty firmware, UNKNOWN type and a null model id.
     */
    internal suspend fun firstAvailableDevice(): DeviceInfo {
        val devices = Wearables.devices.value
        val id = devices.firstOrNull()
        val device = id?.let { Wearables.devicesMetadata[it]?.value }
        Log.i(
            TAG,
            "device resolve: id=${id?.identifier} " +
                "type=${device?.deviceType} link=${device?.linkState} " +
                "compat=${device?.compatibility} fw=${device?.firmwareInfo}",
        )
        // Assigned even when null, which clears the model id that currentDeviceModelId reports.
        lastSeenDeviceType = device?.deviceType
        return DeviceInfo(
            id = id?.identifier ?: "unknown",
            modelName = device?.name ?: "Meta Ray-Ban",
            firmwareVersion = device?.firmwareInfo ?: "",
            deviceType = mapDeviceType(device?.deviceType),
            vendor = "meta",
            modelId = wireIdOf(device?.deviceType),
        )
    }

    /**
     * Null until a device with a known SDK type has been resolved.
     */
    fun currentDeviceModelId(): String? = wireIdOf(lastSeenDeviceType)

    /**
     * A null SDK type stays null instead of mapping to the UNKNOWN wire id.
     */
    private fun wireIdOf(dt: DeviceType?): String? =
        dt?.let { deviceTypeWireId(mapDeviceType(it)) }

    /**
     * Same shape as firstAvailableDevice, but for a device the caller already has, so no fallbacks
     * apart from empty firmware.
     */
    internal fun deviceInfoOf(
        id: DeviceIdentifier,
        device: Device,
    ): DeviceInfo {
        lastSeenDeviceType = device.deviceType
        return DeviceInfo(
            id = id.identifier,
            modelName = device.name,
            firmwareVersion = device.firmwareInfo ?: "",
            deviceType = mapDeviceType(device.deviceType),
            vendor = "meta",
            modelId = wireIdOf(device.deviceType),
        )
    }

    internal fun attachReachabilityObserver() {
        // Cancelled first so only one collector ever follows the device list.
        reachabilityJob?.cancel()
        reachabilityJob =
            scope.launch {
                Wearables.devices
                    .transformLatest { DeviceLinkTransform().transform(this, it) }
                    .collect(ReachabilityCollector(this@MetaHardwareBridge))
            }
    }

    /**
     * State and error streams get separate jobs, and each replaces its predecessor.
     */
    internal fun attachDeviceSessionObserver(session: DeviceSession) {
        deviceSessionStateJob?.cancel()
        deviceSessionStateJob =
            scope.launch {
                DeviceSessionStateObserver(session, this@MetaHardwareBridge).observe()
            }

        deviceSessionErrorJob?.cancel()
        deviceSessionErrorJob =
            scope.launch {
                DeviceSessionErrorObserver(session, this@MetaHardwareBridge).observe()
            }
    }

    private fun attachStreamSessionObserver(session: Stream) {
        streamSessionStateJob?.cancel()
        streamSessionStateJob =
            scope.launch {
                observeStreamSession(session, this@MetaHardwareBridge)
            }
    }

    /**
     * STOPPING counts as terminal along with STOPPED and CLOSED, so a stream that is shutting down
     * is treated as gone.
     */
    internal fun isTerminalStreamState(s: StreamState): Boolean =
        s == StreamState.STOPPING || s == StreamState.STOPPED || s == StreamState.CLOSED

    private fun mapQuality(r: Resolution): VideoQuality =
        when (r) {
            Resolution.LOW -> VideoQuality.LOW
            Resolution.MEDIUM -> VideoQuality.MEDIUM
            Resolution.HIGH -> VideoQuality.HIGH
        }

    /**
     * Exhaustive over the SDK enum; a null type and UNKNOWN both map to core UNKNOWN.
     */
    private fun mapDeviceType(dt: DeviceType?): com.zennelor.glasses.core.DeviceType =
        when (dt) {
            DeviceType.RAY_BAN_META -> com.zennelor.glasses.core.DeviceType.META_RAYBAN
            DeviceType.RAY_BAN_DISPLAY -> com.zennelor.glasses.core.DeviceType.META_RAYBAN_DISPLAY
            DeviceType.OAKLEY_HSTN -> com.zennelor.glasses.core.DeviceType.OAKLEY_META_HSTN
            DeviceType.OAKLEY_VANGUARD -> com.zennelor.glasses.core.DeviceType.OAKLEY_META_VANGUARD
            DeviceType.RAYBAN_META_OPTICS -> com.zennelor.glasses.core.DeviceType.RAYBAN_META_OPTICS
            DeviceType.GLASSES_GENERIC -> com.zennelor.glasses.core.DeviceType.META_GLASSES
            DeviceType.UNKNOWN, null -> com.zennelor.glasses.core.DeviceType.UNKNOWN
        }

    /**
     * CaptureInProgress shares the "coexistence_blocked" code with captureErrorMessage's
     * CoexistenceBlocked. CaptureFailed passes the SDK description through as the message.
     */
    internal fun mapCaptureError(e: MetaCaptureError): BridgeError =
        when (e) {
            is MetaCaptureError.DeviceDisconnected ->
                BridgeError("device_disconnected", "device disconnected")

            is MetaCaptureError.NotStreaming ->
                BridgeError("not_streaming", "stream not ready")

            is MetaCaptureError.CaptureInProgress ->
                BridgeError("coexistence_blocked", "capture in progress")

            is MetaCaptureError.CaptureFailed -> BridgeError("capture_failed", e.description)
        }

    /**
     * Fixed codes except PlatformError, e.g. code 5 with message "busy" becomes "5: busy".
     */
    internal fun captureErrorMessage(e: CaptureError): String =
        when (e) {
            is CaptureError.NotConnected -> "not_connected"
            is CaptureError.PermissionDenied -> "permission_denied"
            is CaptureError.HingesClosed -> "hinges_closed"
            is CaptureError.ThermalCritical -> "thermal_critical"
            is CaptureError.CoexistenceBlocked -> "coexistence_blocked"
            is CaptureError.StreamPaused -> "stream_paused"
            is CaptureError.DisabledByUser -> "disabled_by_user"
            is CaptureError.PlatformError -> "${e.code}: ${e.message}"
        }

    suspend fun playOutgoingAudioChunk(
        sampleRate: Int,
        pcmBytes: ByteArray
    ) {
        // Playback goes to the SystemAudioBridge and does not depend on deviceSession being
        // started.
        systemAudio.playOutgoingAudioChunk(sampleRate, pcmBytes)
    }

/*
 * Turns Android system signals (thermal status, phone call state, process lifecycle, posted
 * notifications and audio route changes) into calls on the core through the relay jobs, and
 * holds the media and display helpers that go with them. Each callback launches its event on a supervisor-backed
 * scope, so one failed delivery leaves the other channels running. The wire methods register the
 * platform listeners and keep their handles in the receiver, observer and job fields. The helpers
 * encode camera output as JPEG, copy HEIC buffers, write bytes to the cache directory and put a
 * rendered layout into a shared reference.
 */
    suspend fun flushOutgoingAudio() { systemAudio.flushOutgoingAudio() }

    private fun wireThermal() {
        val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val listener = PowerManager.OnThermalStatusChangedListener { status ->
            val severity = mapThermalStatus(status) ?: return@OnThermalStatusChangedListener
            scope.launch { ThermalAlertJob.create(this@MetaHardwareBridge, severity).run() }
        }
        pm?.addThermalStatusListener(listener)
        thermalListener = if (pm != null) listener else null
        // True only when a PowerManager was found and the listener was added.
        thermalListenerInstalled = pm != null
    }

    private fun wireHeadset() {
        systemAudio.startRouteObserver()
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun wirePhoneState() {
        val ctx = applicationContext
        phoneStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A broadcast without the state extra is ignored.
                val state = intent?.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
                // Any other value, such as EXTRA_STATE_IDLE, maps to IDLE.
                val mapped = when (state) {
                    TelephonyManager.EXTRA_STATE_RINGING -> CallState.RINGING
                    TelephonyManager.EXTRA_STATE_OFFHOOK -> CallState.OFFHOOK
                    else -> CallState.IDLE
                }
                scope.launch { PhoneStateJob.create(this@MetaHardwareBridge, mapped).run() }
            }
        }
        val filter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        // From API 33, registerReceiver takes an explicit export flag. Older versions use the
        // two-argument form, which is why the lint check is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(phoneStateReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            ctx.registerReceiver(phoneStateReceiver, filter)
        }
    }

    private fun wireLifecycle() {
        // ProcessLifecycleOwner's lifecycle is read and observed on the main thread, so the work
        // is posted there whatever thread calls this.
        Handler(Looper.getMainLooper()).post {
            val state = ProcessLifecycleOwner.get().lifecycle.currentState
            // STARTED or RESUMED counts as foreground, and CREATED (stopped) counts as background.
            // INITIALIZED and DESTROYED both map to DESTROYED.
            lastLifecycleEmitted = when (state) {
                Lifecycle.State.RESUMED, Lifecycle.State.STARTED -> AppLifecycleState.FOREGROUND
                Lifecycle.State.CREATED -> AppLifecycleState.BACKGROUND
                else -> AppLifecycleState.DESTROYED
            }
            val observer = LifecycleEventObserver { _, event ->
                val next = when (event) {
                    Lifecycle.Event.ON_START -> AppLifecycleState.FOREGROUND
                    Lifecycle.Event.ON_STOP -> AppLifecycleState.BACKGROUND
                    Lifecycle.Event.ON_DESTROY -> AppLifecycleState.DESTROYED
                    else -> return@LifecycleEventObserver
                }
                scope.launch { LifecycleChangedJob.create(this@MetaHardwareBridge, next).run() }
            }
            lifecycleObserver = observer
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        }
    }

    private fun wireNotifications() {
        notificationCollectorJob = scope.launch {
            // Collects until notificationCollectorJob is cancelled, sending each item on
            // unchanged.
            ZennelorNotificationListenerService.notificationsFlow.collect(NotificationCollector.create(this@MetaHardwareBridge))
        }
    }

    // ---- Helpers ----

    private fun mapThermalStatus(status: Int): ThermalSeverity? = when (status) {
        PowerManager.THERMAL_STATUS_NONE -> null
        PowerManager.THERMAL_STATUS_LIGHT -> ThermalSeverity.LIGHT
        PowerManager.THERMAL_STATUS_MODERATE -> ThermalSeverity.MODERATE
        PowerManager.THERMAL_STATUS_SEVERE -> ThermalSeverity.SEVERE
        else -> ThermalSeverity.CRITICAL
    }

    /** Encode a bitmap to JPEG at quality 85. */
    internal fun bitmapToJpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()

    /**
     * Encode an I420 [ByteArray] to JPEG bytes.
     * Android's YuvImage only encodes NV21, so we de-interleave planar I420 → semi-planar NV21 (interleave V,U)
     * then compress. Returns null on a malformed buffer or when encoding fails.
     */
    internal fun yuv420ToJpeg(i420: ByteArray, width: Int, height: Int, quality: Int = 80): ByteArray? {
        if (width <= 0 || height <= 0) return null
        // For 640x480, ySize is 307200 and chromaSize is 76800, so the buffer needs at least
        // 460800 bytes. Odd sizes round chromaSize down by integer division.
        val ySize = width * height
        val chromaSize = ySize / 4
        if (i420.size < ySize + chromaSize * 2) return null
        return runCatching {
            val nv21 = ByteArray(ySize + chromaSize * 2)
            System.arraycopy(i420, 0, nv21, 0, ySize) // Y plane unchanged
            var o = ySize
            val uStart = ySize
            val vStart = ySize + chromaSize
            // NV21 stores chroma as V,U pairs after the Y plane, so byte i of each plane is
            // written V first, then U.
            for (i in 0 until chromaSize) {
                nv21[o++] = i420[vStart + i] // V
                nv21[o++] = i420[uStart + i] // U
            }
            // A null strides argument tells YuvImage the rows are tightly packed with no padding.
            val yuv = YuvImage(nv21, ImageFormat.NV21, width, height, null)
            ByteArrayOutputStream().also {
                check(yuv.compressToJpeg(Rect(0, 0, width, height), quality, it)) { "compressToJpeg failed" }
            }.toByteArray()
        }.also { r ->
            r.exceptionOrNull()?.let { Log.w("Zennelor", "video_frames: jpeg encode failed: ${it.message}") }
        }.getOrNull()
    }

    /** Copy the remaining bytes of a HEIC [ByteBuffer] into a [ByteArray] without moving its position. */
    internal fun heicToBytes(buf: ByteBuffer): ByteArray {
        val out = ByteArray(buf.remaining())
        // duplicate() shares the contents but has its own position, so reading it leaves the
        // caller's buffer position and remaining count unchanged.
        buf.duplicate().get(out)
        return out
    }

    /** Write bytes to the app cache and return a file URI string. */
    internal fun writeTempFile(bytes: ByteArray, ext: String): String {
        // The random UUID keeps concurrent writes from sharing a name. Files in cacheDir can be
        // removed by the system.
        val file = File(applicationContext.cacheDir, "mwdat-${UUID.randomUUID()}.$ext")
        file.writeBytes(bytes)
        return file.toURI().toString()
    }

    /** Render the layout root into the display content and keep the resulting player. */
    private fun showDisplayContent(
        player: Ref.ObjectRef<VideoPlayer?>,
        root: DisplayNode,
        onSelect: (String) -> Unit,
        sendContent: ContentScope,
    ) {
        // The result is stored in the shared reference so the caller holding player can read it
        // after this returns.
        player.element = sendContent.renderRoot(root, onSelect)
    }

  /**
   * Each prompt is passed its own request code, so the two permission requests can be told apart.
   */
  private companion object {
    const val REQUEST_CODE_BLUETOOTH = 7401
    const val REQUEST_CODE_CAMERA = 7402
    /** Foreground-Activity wait + grant-poll bounds for [ensureRecordAudioPermission]. */
    const val AUDIO_GRANT_TIMEOUT_MS = 300_000L
    /**
     * 30_000 / 200 gives about 150 grant checks after the prompt; the 300_000 ms Activity wait
     * is separate and applies before the request.
     */
    const val GRANT_POLL_TIMEOUT_MS = 30_000L
    const val GRANT_POLL_STEP_MS = 200L

    /** Request code for the OS permission prompt. */
    const val AUDIO_PERMISSION_REQUEST_CODE = 7404
    const val TAG = "Zennelor"
    // Total wall-clock budget for arming a stream, across all attempts.
    const val ARM_WALL_CLOCK_MS = 27_000L
  }
}
