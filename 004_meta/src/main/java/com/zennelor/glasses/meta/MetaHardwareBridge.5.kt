/*
 * Connects the app's hardware-bridge contract to a camera stream from the upstream Meta SDK, and
 * hands audio work to a system-audio bridge. Camera work starts on the bridge-owned scope, and
 * each public call returns at once. The current stream and device session are kept as shared state
 * behind a mutex. Any launched close is finished even if it is cancelled later. Hardware observers
 * are wired once and removed in the reverse call, and a guard flag makes both calls safe to
 * repeat.
 */
package com.zennelor.glasses.meta

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.zennelor.glasses.core.ActiveStreamInfo
import com.zennelor.glasses.core.AudioChunk
import com.zennelor.glasses.core.AudioChunkConfig
import com.zennelor.glasses.core.AudioRecordConfigWire
import com.zennelor.glasses.core.BridgeError
import com.zennelor.glasses.core.EarconSound
import com.zennelor.glasses.core.HardwareBridge
import com.zennelor.glasses.core.OpenStreamConfig
import com.zennelor.glasses.core.PhotoFormat
import com.zennelor.glasses.core.RealMetaCore
import com.zennelor.glasses.core.SpeakConfigWire
import com.zennelor.glasses.core.SttConfigWire
import com.zennelor.glasses.core.SystemAudioBridge
import com.zennelor.glasses.core.VideoCaptureConfig
import com.zennelor.glasses.core.VideoFrame
import com.zennelor.glasses.core.VideoFrameConfig
import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.removeStream
import com.meta.wearable.dat.core.session.DeviceSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds one camera stream at a time. The open and close paths share streamSession, deviceSession
 * and armedStreamInfo.
 */
class MetaHardwareBridge(
    /** Application context, used for long-lived system resources without leaking an Activity. */
    private val applicationContext: Context,
    /** Bridge-owned coroutine scope. */
    private val scope: CoroutineScope,
) : HardwareBridge {

    /** Sink the bridge calls for inbound events. */
    var core: RealMetaCore? = null

    /** Guards [deviceSession] and [streamSession]. */
    val stateMutex = Mutex()
    /** The active upstream Meta SDK [DeviceSession]. */
    var deviceSession: DeviceSession? = null
    /** The active [Stream]; non-null while a camera stream is open. */
    var streamSession: Stream? = null
        /**
         * Only this class assigns the stream. Outside code can read it but must go through
         * openStream and closeStream to change it.
         */
        private set
    /** Job collecting the stream session's state. */
    private var streamSessionStateJob: Job? = null

    /** Active video capture job, cancellable via [abortVideoCapture]. */
    private var videoCaptureJob: Job? = null

    /** The most recently launched close job. */
    private var closingJob: Job? = null

    /** System-audio routing (record, STT, TTS, earcons). */
    lateinit var systemAudio: SystemAudioBridge

    /**
     * Registered hardware listeners, cached for unregistration in
     * [stopHardwareObservers]. `observersWired` is the idempotency guard
     * for [startHardwareObservers].
     */
    private var phoneStateReceiver: BroadcastReceiver? = null
    private var lifecycleObserver: LifecycleEventObserver? = null
    private var notificationCollectorJob: Job? = null
    private var thermalListenerInstalled = false
    private var observersWired = false

    /** Metadata of the currently armed stream, or null when none is armed. */
    @Volatile
    private var armedStreamInfo: ActiveStreamInfo? = null

    /** Launches the stream open on the bridge-owned scope and returns. */
    override fun openStream(requestId: String, config: OpenStreamConfig) {
        // The caller gets nothing back from this call, and the open runs concurrently with it. Two
        // quick calls can therefore race each other.
        scope.launch { runOpenStream(config, requestId) }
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
    private suspend fun teardownStreamNow() {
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

    /** Launches the photo capture on the bridge-owned scope. */
    override fun capturePhoto(requestId: String, format: PhotoFormat, frameGrab: Boolean) {
        // The capture runs concurrently and this call returns at once.
        scope.launch { runCapturePhoto(requestId, frameGrab) }
    }

    /** Launches the video capture on the bridge-owned scope; cancellable via [abortVideoCapture]. */
    override fun captureVideo(requestId: String, config: VideoCaptureConfig) {
        // Only the newest job is kept. If two captures overlap, abortVideoCapture can reach only
        // the later one.
        videoCaptureJob = scope.launch {
            runCaptureVideo(config, requestId)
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
        // systemAudio is lateinit, so it must be set before any audio call. Otherwise this access
        // throws UninitializedPropertyAccessException.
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

        // 1) Thermal — nothing is unregistered here.
        val ctx = applicationContext
        if (thermalListenerInstalled) {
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
     * This needs systemAudio to be initialised, the same as the other audio calls.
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
        val job = scope.launch { runVideoFramesJob(config, s, this@callbackFlow) }
        // This suspends until the collector stops or the channel closes. It then cancels the frame
        // job, which is the only link between the two lifetimes.
        awaitClose { job.cancel() }
    }

    /** Flow of [AudioChunk]s from the system audio bridge. */
    fun audioChunksFlow(config: AudioChunkConfig): Flow<AudioChunk> =
        systemAudio.audioChunksFlow(config)
}
