/*
 * Adapts the glasses SDK client to the HardwareBridge contract that RealMetaCore drives. Each
 * bridge call either answers the core at once or parks its request id in pending under a fixed
 * operation key, and the matching SDK callback takes that id back out and reports the outcome.
 * Connection, photo, speech and transcription results arrive through the single clientCallback
 * object. Video capture, the mic stream and the frame stream each bind their own buffer and event
 * callbacks, which feed an MP4 recorder or an AAC or H.264 decoder. The calls must come in order:
 * attachCore, then initSdk to create the client, then startRegistration or createDeviceSession to
 * connect, and only then capture and audio calls. Glasses-side permission answers are cached, and
 * overheating and low-battery events from every stream are forwarded to the core.
 */
package com.zennelor.glasses.htc

import android.content.Context
import com.zennelor.glasses.core.AudioRecordConfigWire
import com.zennelor.glasses.core.AudioRecording
import com.zennelor.glasses.core.BridgeError
import com.zennelor.glasses.core.CapturedPhoto
import com.zennelor.glasses.core.CapturedVideo
import com.zennelor.glasses.core.DeviceInfo
import com.zennelor.glasses.core.DeviceSessionError
import com.zennelor.glasses.core.DeviceState
import com.zennelor.glasses.core.DeviceType
import com.zennelor.glasses.core.EarconSound
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.GlassesDeviceType
import com.zennelor.glasses.core.GlassesVendor
import com.zennelor.glasses.core.HardwareBridge
import com.zennelor.glasses.core.OpenStreamConfig
import com.zennelor.glasses.core.PhotoFormat
import com.zennelor.glasses.core.RealMetaCore
import com.zennelor.glasses.core.RegistrationOutcome
import com.zennelor.glasses.core.SpeakConfigWire
import com.zennelor.glasses.core.StreamState
import com.zennelor.glasses.core.SttConfigWire
import com.zennelor.glasses.core.SystemAudioBridge
import com.zennelor.glasses.core.ThermalSeverity
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptSource
import com.zennelor.glasses.core.VideoCaptureConfig
import com.zennelor.glasses.core.VideoFormat
import com.zennelor.glasses.core.vendorFrameRateRung
import com.zennelor.glasses.core.vendorMaxVideoSeconds
import com.htc.viveglass.sdk.AudioChannel
import com.htc.viveglass.sdk.AudioStreamingFormat
import com.htc.viveglass.sdk.CaptureEvent
import com.htc.viveglass.sdk.ConnectionState
import com.htc.viveglass.sdk.ImagePayload
import com.htc.viveglass.sdk.ImageQuality
import com.htc.viveglass.sdk.KeyEvent
import com.htc.viveglass.sdk.Microphone
import com.htc.viveglass.sdk.Permission
import com.htc.viveglass.sdk.PermissionResult
import com.htc.viveglass.sdk.StreamingEvent
import com.htc.viveglass.sdk.SynthesisEvent
import com.htc.viveglass.sdk.TranscribedEvent
import com.htc.viveglass.sdk.VideoStreamingFormat
import com.htc.viveglass.sdk.ViveGlassError
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.client.StreamingEventCallback
import com.htc.viveglass.sdk.client.ViveGlassClient
import com.htc.viveglass.sdk.client.ViveGlassClientCallback
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * [HardwareBridge] for the HTC VIVE AI Glasses ("VIVE Eagle"), backed by the VIVE Glass
 * SDK client. The SDK's callback API carries no request handle, so in-flight requests
 * are tracked per operation in [pending].
 */
class HtcEagleBridge(
    private val applicationContext: Context,
    eventLogger: EventLogger?,
) : HardwareBridge {

  /**
   * Phone-side audio (earcons, route observing, the Android mic grant) is delegated here. It
   * receives the same core through attachCore and is torn down with the bridge.
   */
  val audio: SystemAudioBridge = SystemAudioBridge(applicationContext, eventLogger)

  /**
   * Receiver of every result. Every report goes through ?., so any result produced before
   * attachCore is silently dropped.
   */
  private var core: RealMetaCore? = null
  /**
   * Runs the video and recording deadline timers on IO. SupervisorJob keeps one failed child from
   * cancelling the others, and teardown cancels the whole scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** Null only until [initSdk] lands. */
  @Volatile internal var client: ViveGlassClient? = null
    /**
     * Written only by initSdk. It is volatile so that SDK callback threads and timer coroutines
     * see the client once it is set.
     */
    private set

  /**
   * One request in flight per HTC operation, because the callback API carries no
   * handle.
   */
  private val pending = ConcurrentHashMap<String, String>()

  /**
   * What the GLASSES report for a Permission, captured as the callback delivers
   * it. This is separate from the phone's Android runtime permissions.
   */
  private val glassesPermissions = ConcurrentHashMap<Permission, PermissionResult>()

  /**
   * The one callback passed to connect for both registration and session requests. Every handler
   * removes its request id from pending, so each parked request is answered at most once.
   */
  private val clientCallback = object : ViveGlassClientCallback {

    override fun onConnectionStateChanged(state: ConnectionState?) {
      HtcLog.i("connection", "state=$state")
      // Both waiters are removed up front so whichever of them is parked receives this outcome.
      // The CONNECTING branch puts them back.
      val register = pending.remove(KEY_REGISTER)
      val session = pending.remove(KEY_SESSION)
      when (state) {
        // A parked registration becomes Registered and a parked session receives EAGLE_DEVICE.
        // Setting connected makes later startRegistration and createDeviceSession calls answer
        // immediately without reconnecting.
        ConnectionState.CONNECTED -> {
          connected = true
          register?.let { core?.onRegistrationResult(it, RegistrationOutcome.Registered) }
          session?.let { core?.onDeviceSessionCreated(it, EAGLE_DEVICE, null) }
        }
        // Not being paired, powered or worn all surface as a plain disconnect. Registration
        // therefore gets a combined hint, and a session gets NoEligibleDevice.
        ConnectionState.DISCONNECTED -> {
          connected = false
          register?.let {
            core?.onRegistrationResult(
                it,
                RegistrationOutcome.Unavailable(
                    "the glasses did not come up. Check they are paired in VIVE Connect, " +
                        "powered on, and being worn - HTC refuses the connection when they are " +
                        "not on the wearer.",
                ),
            )
          }
          session?.let { core?.onDeviceSessionCreated(it, null, DeviceSessionError.NoEligibleDevice) }
          // Only this branch reports STOPPED device state. The error branches below clear
          // connected but leave the device state alone.
          core?.onDeviceStateChanged(DeviceState.STOPPED)
        }
        // An unregistered app maps to Required for registration but to a platform error for a
        // session. registrationOutcomeFor and sessionErrorFor make the same split for thrown
        // exceptions.
        ConnectionState.ERROR_UNREGISTER_APP -> {
          connected = false
          HtcLog.w("connection", "app_not_registered")
          register?.let { core?.onRegistrationResult(it, RegistrationOutcome.Required) }
          session?.let { core?.onDeviceSessionCreated(it, null, unregisteredAppSession()) }
        }
        ConnectionState.ERROR_UNSUPPORTED_ROM_VERSION -> {
          connected = false
          register?.let {
            core?.onRegistrationResult(
                it,
                RegistrationOutcome.Unavailable(UNSUPPORTED_ROM_REASON),
            )
          }
          session?.let {
            core?.onDeviceSessionCreated(
                it,
                null,
                DeviceSessionError.PlatformError("htc_unsupported_rom", UNSUPPORTED_ROM_REASON),
            )
          }
        }
        // A null state is handled like a generic error, so a parked waiter is still answered when
        // the callback carries no state.
        ConnectionState.ERROR, null -> {
          connected = false
          register?.let {
            core?.onRegistrationResult(
                it,
                RegistrationOutcome.Unavailable("VIVE Connect reported a connection error"),
            )
          }
          session?.let {
            core?.onDeviceSessionCreated(
                it,
                null,
                DeviceSessionError.PlatformError(
                    "htc_connect_error",
                    "VIVE Connect reported a connection error",
                ),
            )
          }
        }
        ConnectionState.CONNECTING -> {
          // A progress notification, not an outcome: leave both waiters in place.
          register?.let { pending[KEY_REGISTER] = it }
          session?.let { pending[KEY_SESSION] = it }
        }
      }
    }

    override fun onImageCaptured(event: CaptureEvent?, image: ImagePayload?) {
      // An event with no parked request is ignored. The slot is cleared before reporting, so a new
      // capturePhoto can park straight away.
      val requestId = pending.remove(KEY_PHOTO) ?: return
      when (event) {
        CaptureEvent.SUCCESS -> {
          val jpeg = image?.byteArray
          // A success with a null or zero-length payload is reported as htc_photo_empty instead of
          // producing an empty file.
          if (jpeg != null && jpeg.isNotEmpty()) {
            // The payload is written unchanged to a cache file. Width and height are reported as 0
            // because nothing is decoded.
            val uri = writeTempFile(jpeg, "heic")
            // The declared format; it is not probed from the bytes.
            core?.onPhotoCaptured(requestId, CapturedPhoto(uri, 0, 0, PhotoFormat.HEIC), null)
            HtcLog.i("camera", "photo_ok bytes=${jpeg.size}")
          } else {
            core?.onPhotoCaptured(
                requestId,
                null,
                BridgeError("htc_photo_empty", "capture succeeded with no image payload"),
            )
          }
        }
        // A contended camera gets the shared htc_resource_conflict error rather than a capture
        // failure.
        CaptureEvent.ERROR_RESOURCE_CONFLICT ->
            core?.onPhotoCaptured(requestId, null, resourceConflict("photo capture"))
        // A null event is treated like ERROR, so the waiting request is never left unanswered.
        CaptureEvent.ERROR, null -> core?.onPhotoCaptured(
            requestId,
            null,
            BridgeError(
                "htc_photo_failed",
                "the glasses refused the capture. HTC disables the camera in hardware when " +
                    "the glasses are not worn or the capture LED is covered, and reports no " +
                    "reason code for it.",
            ),
        )
      }
    }

    override fun onSpeechTranscribed(event: TranscribedEvent?, text: String?) {
      // The discrete request is consumed by any result, successful or not.
      val discreteRequest = pending.remove(KEY_DISCRETE_STT)
      // A failed event returns here after the discrete slot was already cleared. The discrete
      // recording then finishes with whatever transcript it holds, empty by default.
      if (event != TranscribedEvent.SUCCESS) {
        HtcLog.w("stt", "transcribe_event=$event")
        return
      }
      val transcript = text ?: return
      // While a discrete recording waits, the text goes into that recording instead of the live
      // transcript stream. discreteRecorder is read with ?. because finish may already have
      // cleared it.
      if (discreteRequest != null) {
        discreteRecorder?.transcript = transcript
        return
      }
      // Outside a discrete request, text is forwarded only while startSttSession has set
      // sttActive. Confidence is fixed at 1.0 because the callback carries none.
      if (!sttActive) return
      // HTC emits final transcripts only, without segments or timestamps.
      core?.onTranscript(
          TranscriptSource.GOOGLE_STT,
          Transcript.Final(transcript, 1.0, null, null),
      )
      HtcLog.i("stt", "transcript_len=${transcript.length}")
    }

    override fun onTextSpoken(event: SynthesisEvent?) {
      // Only a speak that waits for completion is still parked here. One started without
      // waitForCompletion was unparked in speak, so its later callback is ignored.
      val requestId = pending.remove(KEY_SPEAK) ?: return
      val error = when (event) {
        // A null event counts as success.
        SynthesisEvent.SUCCESS, null -> null
        SynthesisEvent.ERROR_UNSUPPORTED_LOCALE -> BridgeError(
            "htc_speak_unsupported_locale",
            "the glasses have no voice for ${preferredLocale()}",
        )
        SynthesisEvent.ERROR_RESOURCE_CONFLICT -> resourceConflictError("text-to-speech")
        SynthesisEvent.ERROR -> BridgeError("htc_speak_failed", "the glasses refused to speak")
      }
      core?.onSpeakCompleted(requestId, error)
    }

    override fun onKeyEvent(event: KeyEvent?) {
      // Surfaced to the log only.
      HtcLog.i("input", "key_event=$event")
    }

    override fun onPermissionResult(permission: Permission?, result: PermissionResult?) {
      // Results feed the cache read by isGlassesPermissionGranted. A null permission or result is
      // dropped rather than cached.
      if (permission != null && result != null) {
        glassesPermissions[permission] = result
        HtcLog.i("permissions", "$permission=$result")
      }
    }
  }

  // ---------------------------------------------------------------------------
  // Lifecycle

  fun attachCore(core: RealMetaCore) {
    // Must happen before initSdk; otherwise the init result and reachability report are lost.
    this.core = core
    audio.attachCore(core)
  }

  fun teardown() {
    // Each SDK stop is wrapped in runCatching so one failing call does not skip the rest. The
    // scope is cancelled last, which also cancels any recording deadline still waiting.
    recorderTimeout?.cancel()
    runCatching { client?.stopVideoStreaming() }
    runCatching { client?.stopAudioStreaming() }
    runCatching { client?.stopTranscription() }
    runCatching { client?.disconnect() }
    frameDecoder?.release()
    micDecoder?.release()
    audio.teardown()
    scope.cancel()
  }

  // ---------------------------------------------------------------------------
  // HardwareBridge

  /**
   * A client that cannot be created is reported as an init error rather than thrown.
   */
  override fun initSdk(requestId: String) {
    // Creation is wrapped so a thrown exception becomes created's failure. A null instance takes
    // the same error path.
    val created = runCatching { HtcEagleAdapter.create(applicationContext) }
    val instance = created.getOrNull()
    if (instance == null) {
      val e = created.exceptionOrNull()
      core?.onSdkInitResult(
          requestId,
          BridgeError(
              "htc_sdk_init_failed",
              "Could not create the VIVE AI Glasses client: " +
                  "${e?.javaClass?.simpleName}: ${e?.message}",
          ),
      )
      return
    }
    client = instance
    core?.onSdkInitResult(requestId, null)
    // Straight after init the one fixed device is reported reachable; no discovery is performed.
    core?.onDeviceReachabilityChanged(EAGLE_DEVICE)
    HtcLog.i("sdk", "init_ok simulator=${HtcEagleAdapter.isSimulating()}")
  }

  override fun startRegistration(requestId: String) {
    val c = client
    if (c == null) {
      core?.onRegistrationResult(
          requestId,
          RegistrationOutcome.Unavailable("the VIVE AI Glasses client has not been created yet"),
      )
      return
    }
    // When already connected, the registration is answered at once without calling connect again.
    if (connected) {
      core?.onRegistrationResult(requestId, RegistrationOutcome.AlreadyRegistered)
      return
    }
    // The id is parked before connect so a callback fired during connect can find it. A second
    // registration before the first resolves overwrites the slot, and only the newer id is
    // answered.
    pending[KEY_REGISTER] = requestId
    // A synchronous throw is mapped by exception type through registrationOutcomeFor. The id is
    // unparked first so a late callback cannot answer it a second time.
    runCatching { c.connect(clientCallback) }.onFailure { e ->
      pending.remove(KEY_REGISTER)
      core?.onRegistrationResult(requestId, registrationOutcomeFor(e))
    }
  }

  /**
   * `deviceId` is accepted and ignored: the SDK connects to the paired glasses and
   * does not choose between several.
   */
  override fun createDeviceSession(requestId: String, deviceId: String?) {
    val c = client
    if (c == null) {
      core?.onDeviceSessionCreated(requestId, null, sdkNotReady())
      return
    }
    if (connected) {
      core?.onDeviceSessionCreated(requestId, EAGLE_DEVICE, null)
      return
    }
    // Parked under its own key, so a registration and a session can wait on the same connect. The
    // connection callback answers both.
    pending[KEY_SESSION] = requestId
    HtcLog.i("session", "reopening link for device session")
    // A synchronous throw is mapped through sessionErrorFor, for example a not-worn exception
    // becomes NoEligibleDevice.
    runCatching { c.connect(clientCallback) }.onFailure { e ->
      pending.remove(KEY_SESSION)
      core?.onDeviceSessionCreated(requestId, null, sessionErrorFor(e))
    }
  }

  override fun startDeviceSession(requestId: String) {
    // HTC has no session lifecycle beyond the connection itself, so the session
    // starts at once.
    core?.onDeviceSessionStarted(requestId, null)
    // STARTED is reported without consulting the connection, so a session can be started even
    // while disconnected.
    core?.onDeviceStateChanged(DeviceState.STARTED)
  }

  override fun stopDeviceSession() {
    // Disconnect failures are swallowed. STOPPED is reported at once, and the DISCONNECTED
    // callback reports STOPPED again if it arrives.
    runCatching { client?.disconnect() }
    core?.onDeviceStateChanged(DeviceState.STOPPED)
  }

  override fun openStream(requestId: String, config: OpenStreamConfig) {
    // Nothing to negotiate: frames only flow once a capture or frame stream starts,
    // so the stream is reported open at once.
    core?.onStreamOpened(requestId, null)
    // Streaming is reported as soon as the stream opens, before any frame source exists.
    core?.onStreamStateChanged(StreamState.STREAMING)
  }

  override fun closeStream() {
    // Stops the SDK video stream and releases the frame decoder. CLOSED is then reported no matter
    // what was running.
    runCatching { client?.stopVideoStreaming() }
    frameDecoder?.release()
    frameDecoder = null
    // Closing a stream that is already closed is not an error.
    core?.onStreamStateChanged(StreamState.CLOSED)
  }

  override fun capturePhoto(requestId: String, format: PhotoFormat, frameGrab: Boolean) {
    val c = client
    if (c == null) {
      core?.onPhotoCaptured(requestId, null, sdkNotReadyError())
      return
    }
    // Only the glasses-side camera grant is checked here, through the cache or a single SDK query.
    // format and frameGrab are not consulted: the SDK is asked for DEFAULT quality, and
    // onImageCaptured always declares HEIC.
    if (!isGlassesPermissionGranted(Permission.CAMERA)) {
      core?.onPhotoCaptured(requestId, null, cameraPermissionMissing())
      return
    }
    // Parked before the capture call so onImageCaptured can find the id even if it fires
    // synchronously.
    pending[KEY_PHOTO] = requestId
    runCatching { c.captureImage(ImageQuality.DEFAULT) }.onFailure { e ->
      pending.remove(KEY_PHOTO)
      core?.onPhotoCaptured(requestId, null, mapThrowable("htc_capture_failed", e))
    }
  }

  /** One video recording at a time. */
  @Volatile private var recorder: HtcMp4Recorder? = null
  /**
   * recorderFile and recorderRequestId are set together with recorder in captureVideo. They are
   * cleared together in finishVideo or after a failed start.
   */
  @Volatile private var recorderFile: java.io.File? = null
  @Volatile private var recorderRequestId: String? = null
  /**
   * The deadline coroutine for the running capture; finishVideo and teardown cancel it.
   */
  private var recorderTimeout: Job? = null
  /**
   * Lets only the first of the deadline, a terminal stream event or an abort report the result.
   * captureVideo resets it to false for each new capture.
   */
  private val recorderFinishing = java.util.concurrent.atomic.AtomicBoolean(false)

  /** Sink wiring for the live byte callbacks and the AAC decode worker. */
  @Volatile private var discreteRecorder: DiscreteAudioRecording? = null
  /**
   * The decoder's output closure reads frameSink on every frame, so clearing the sink stops
   * delivery even if the decoder still emits.
   */
  @Volatile private var frameDecoder: HtcH264Decoder? = null
  @Volatile private var frameSink: ((ByteArray, Int, Int, Long) -> Unit)? = null
  /**
   * Same pattern for the mic: decoded PCM reaches the caller only while micSink is set.
   */
  @Volatile private var micDecoder: HtcAacDecoder? = null
  @Volatile private var micSink: ((ByteArray, Int, Long) -> Unit)? = null
  /**
   * Set only by a successful startSttSession and cleared by stopSttSession. It gates live
   * transcripts in onSpeechTranscribed.
   */
  @Volatile private var sttActive = false

  override fun captureVideo(requestId: String, config: VideoCaptureConfig) {
    val c = client
    if (c == null) {
      core?.onVideoCaptured(requestId, null, sdkNotReadyError())
      return
    }
    if (!isGlassesPermissionGranted(Permission.CAMERA)) {
      core?.onVideoCaptured(requestId, null, cameraPermissionMissing())
      return
    }
    // A second capture is refused while recorder is set, that is until finishVideo or a failed
    // start clears it.
    if (recorder != null) {
      core?.onVideoCaptured(
          requestId,
          null,
          BridgeError("htc_video_busy", "a video capture is already running"),
      )
      return
    }

    // Each capture writes to a fresh random cache file. The recorder is installed before streaming
    // starts, so the first buffers already have a target.
    val file = java.io.File(applicationContext.cacheDir, "htc-${UUID.randomUUID()}.mp4")
    val mp4 = HtcMp4Recorder(file, config.includeAudio)
    recorder = mp4
    recorderFile = file
    recorderRequestId = requestId
    // A reset is needed because the previous capture's finishVideo left the flag set, which would
    // otherwise block this capture's result.
    recorderFinishing.set(false)

    // HTC owns the format: we choose the frame-rate rung and which callbacks to bind.
    val video = VideoStreamingFormat(
        500_000,
        VideoStreamingFormat.VideoQuality.DEFAULT,
        frameRateFor(config.frameRate),
        false,
    )
    // Same video format as startFrameStream. With includeAudio, the audio from the same streaming
    // call goes through recordAudioCallback into the same HtcMp4Recorder.
    val started = runCatching {
      if (config.includeAudio) {
        // Video and audio tracks come from the one streaming session.
        c.startVideoStreaming(
            video,
            AudioStreamingFormat(
                Microphone.MIC_DIRECTION_SURROUNDING,
                32000,
                44100,
                AudioChannel.STEREO,
            ),
            recordVideoCallback,
            recordAudioCallback,
            recordStreamingEventCallback,
        )
      } else {
        c.startVideoStreaming(video, recordVideoCallback, recordStreamingEventCallback)
      }
    }
    // Clearing the three fields lets the next captureVideo proceed instead of being refused as
    // busy. No deadline has been launched yet, so nothing else needs undoing.
    if (started.isFailure) {
      recorder = null
      recorderFile = null
      recorderRequestId = null
      core?.onVideoCaptured(
          requestId,
          null,
          mapThrowable("htc_video_start_failed", started.exceptionOrNull()),
      )
      return
    }

    // The requested cap, or 10 s when absent, is limited by the vendor maximum. A request for 120
    // against a vendor limit of 60 becomes 60, and with no vendor limit Int.MAX_VALUE leaves it
    // unchanged.
    val cap = (config.maxDurationSeconds ?: DEFAULT_VIDEO_SECONDS)
        .coerceAtMost(vendorMaxVideoSeconds("htc") ?: Int.MAX_VALUE)
    // A cap of 10 waits 10 × 1000 = 10000 ms, then ends the capture exactly as an abort would.
    recorderTimeout = scope.launch {
      delay(cap.toLong() * 1000)
      finishVideo(error = null)
    }
    HtcLog.i("camera", "video_started max_s=$cap audio=${config.includeAudio}")
  }

  /**
   * Stopping a capture early is the same operation as stopping it at the cap.
   */
  override fun abortVideoCapture(requestId: String) {
    // With no capture running, the abort's own request id receives the error. Otherwise the result
    // goes to the original capture request, not to this requestId.
    if (recorder == null) {
      core?.onVideoCaptured(
          requestId,
          null,
          BridgeError("htc_video_not_running", "no video capture to abort"),
      )
      return
    }
    finishVideo(error = null)
  }

  /**
   * Idempotent terminal: the cap timer, the STOPPED event and an abort landing
   * together must produce exactly one onVideoCaptured.
   */
  private fun finishVideo(error: BridgeError?) {
    // The compare-and-set lets exactly one caller past. Later callers return without touching
    // state.
    if (!recorderFinishing.compareAndSet(false, true)) return
    recorderTimeout?.cancel()
    recorderTimeout = null
    // Order matters: the stream is stopped, then the duration is read, and only then is stop()
    // called to finalize the file.
    runCatching { client?.stopVideoStreaming() }
    val rec = recorder
    val file = recorderFile
    val requestId = recorderRequestId
    val durationMs = rec?.durationMs() ?: 0L
    // A stop() returning false, or no recorder at all, leads to the htc_video_empty report below.
    val wrote = rec?.stop() ?: false
    recorder = null
    recorderFile = null
    recorderRequestId = null
    // With no stored request id there is no one to answer. State is still cleared and the stream
    // still stopped.
    if (requestId == null) return
    when {
      // An explicit error takes precedence, so a stream error is reported even when frames were
      // written.
      error != null -> core?.onVideoCaptured(requestId, null, error)
      !wrote || file == null ->
          core?.onVideoCaptured(
              requestId,
              null,
              BridgeError(
                  "htc_video_empty",
                  "the glasses stream produced no writable frames before the capture ended",
              ),
          )
      else -> {
        // H.264 in an MP4.
        core?.onVideoCaptured(
            requestId,
            CapturedVideo(
                file.absolutePath,
                durationMs,
                0,
                0,
                VideoFormat.MP4_H264,
            ),
            null,
        )
      }
    }
  }

  /**
   * Buffers with null data or metadata are dropped. recorder is read on every call, so buffers
   * arriving after finishVideo clears it are ignored.
   */
  private val recordVideoCallback = StreamingBufferCallback { bytes, metadata ->
    if (bytes != null && metadata != null) recorder?.onVideo(bytes, metadata)
  }

  private val recordAudioCallback = StreamingBufferCallback { bytes, metadata ->
    if (bytes != null && metadata != null) recorder?.onAudio(bytes, metadata)
  }

  /**
   * Every event is first checked for thermal and battery alerts. STOPPED, ERROR and resource
   * conflict then end the capture through finishVideo, which runs only once.
   */
  private val recordStreamingEventCallback = StreamingEventCallback { event ->
    routeStreamingEvent(event)
    when (event) {
      StreamingEvent.STOPPED -> finishVideo(null)
      StreamingEvent.ERROR ->
          finishVideo(BridgeError("htc_video_stream_error", "the glasses stream failed mid-capture"))
      StreamingEvent.ERROR_RESOURCE_CONFLICT -> finishVideo(resourceConflictError("video streaming"))
      else -> { /* thermal and battery events are observed, not terminal */ }
    }
  }

  /**
   * Writes the recording as a WAV file to `cacheDir`.
   */
  override fun recordAudio(requestId: String, config: AudioRecordConfigWire) {
    val c = client
    if (c == null) {
      core?.onAudioRecorded(requestId, null, sdkNotReadyError())
      return
    }
    // Only the glasses-side microphone grant is checked; the phone's grant is left to
    // hasMicPermission.
    if (!isGlassesPermissionGranted(Permission.MICROPHONE)) {
      core?.onAudioRecorded(requestId, null, micPermissionMissing())
      return
    }
    // One discrete recording at a time; the slot is cleared by finish or by a failed start.
    if (discreteRecorder != null) {
      core?.onAudioRecorded(
          requestId,
          null,
          BridgeError("htc_record_busy", "a discrete recording is already running"),
      )
      return
    }

    // The recording is registered before transcription starts, so onSpeechTranscribed can hand it
    // the text.
    val recording = DiscreteAudioRecording(requestId)
    discreteRecorder = recording
    // The glasses' own speech recognition provides the transcript.
    pending[KEY_DISCRETE_STT] = requestId
    // Transcription is started with false here, whereas startSttSession passes true.
    val sttStarted = runCatching { c.startTranscription(false) }.onFailure {
      // Not fatal: the recording still returns, with an empty transcript.
      pending.remove(KEY_DISCRETE_STT)
      HtcLog.w("audio", "discrete transcript unavailable: ${it.javaClass.simpleName}")
    }.isSuccess

    // User-facing mic at mono 16000 Hz, the same format startMicStream requests.
    val audio = AudioStreamingFormat(
        Microphone.MIC_DIRECTION_TOWARD_USER,
        32000,
        16000,
        AudioChannel.MONO,
    )
    val started = runCatching {
      c.startAudioStreaming(audio, recording.bufferCallback, recording.eventCallback)
    }
    // Clearing the slot and the parked transcript key lets a retry proceed instead of being
    // refused as busy.
    if (started.isFailure) {
      discreteRecorder = null
      pending.remove(KEY_DISCRETE_STT)
      if (sttStarted) runCatching { c.stopTranscription() }
      recording.abandon()
      core?.onAudioRecorded(
          requestId,
          null,
          mapThrowable("htc_record_start_failed", started.exceptionOrNull()),
      )
      return
    }

    // Deadline for the recording.
    val maxSeconds = config.maxDurationSeconds ?: DEFAULT_RECORD_SECONDS
    // The deadline calls finish, which does nothing if a stream event already ended the recording.
    // Without maxDurationSeconds it fires after 30 × 1000 = 30000 ms.
    scope.launch {
      delay(maxSeconds * 1000L)
      recording.finish()
    }
  }

  /**
   * Returns null on success, or the error that stopped it from starting. The Boolean the sink
   * returns is not used.
   */
  fun startMicStream(
      sink: (ByteArray, Int, Long) -> Boolean,
  ): BridgeError? {
    val c = client ?: return sdkNotReadyError()
    if (!isGlassesPermissionGranted(Permission.MICROPHONE)) return micPermissionMissing()
    if (micSink != null) {
      return BridgeError("htc_mic_busy", "the glasses mic stream is already running")
    }

    // Decoder output is routed through micSink, so stopMicStream ends delivery by nulling it.
    // Timestamps are divided by 1000, so 2_500_000 becomes 2500.
    val decoder = HtcAacDecoder { pcm, hz, _, timestampUs ->
      micSink?.invoke(pcm, hz, timestampUs / 1000)
    }
    micDecoder = decoder
    micSink = { pcm, hz, ts -> sink(pcm, hz, ts) }

    val format = AudioStreamingFormat(
        Microphone.MIC_DIRECTION_TOWARD_USER,
        32000,
        16000,
        AudioChannel.MONO,
    )
    val started = runCatching {
      c.startAudioStreaming(
          format,
          StreamingBufferCallback { bytes, metadata ->
            if (bytes != null && metadata != null) decoder.feed(bytes, metadata)
          },
          StreamingEventCallback { event -> routeStreamingEvent(event) },
      )
    }
    // stopMicStream undoes the sink and the decoder, so a retry is not refused as busy.
    if (started.isFailure) {
      stopMicStream()
      return mapThrowable("htc_mic_start_failed", started.exceptionOrNull())
    }
    HtcLog.i("audio", "mic_stream_started rate=16000")
    return null
  }

  fun stopMicStream() {
    // The sink is cleared first, so decoder output already in flight goes nowhere once stopping
    // begins.
    micSink = null
    runCatching { client?.stopAudioStreaming() }
    micDecoder?.release()
    micDecoder = null
  }

  /**
   * Same structure as startMicStream, on the video stream: null on success, otherwise the reason
   * it did not start.
   */
  fun startFrameStream(
      wantJpeg: Boolean,
      frameRate: Int,
      sink: (ByteArray, Int, Int, Long) -> Unit,
  ): BridgeError? {
    val c = client ?: return sdkNotReadyError()
    if (!isGlassesPermissionGranted(Permission.CAMERA)) return cameraPermissionMissing()
    if (frameSink != null) {
      return BridgeError("htc_frames_busy", "a frame stream is already running")
    }

    // wantJpeg is passed through to the decoder. Each decoded frame reaches the current frameSink
    // with its width, height and timestamp.
    val decoder = HtcH264Decoder(wantJpeg) { bytes, width, height, timestamp ->
      frameSink?.invoke(bytes, width, height, timestamp)
    }
    frameDecoder = decoder
    frameSink = sink

    val started = runCatching {
      c.startVideoStreaming(
          VideoStreamingFormat(
              500_000,
              VideoStreamingFormat.VideoQuality.DEFAULT,
              frameRateFor(frameRate),
              false,
          ),
          StreamingBufferCallback { bytes, metadata ->
            if (bytes != null && metadata != null) decoder.feed(bytes, metadata)
          },
          StreamingEventCallback { event -> routeStreamingEvent(event) },
      )
    }
    // stopFrameStream clears the sink and releases the decoder, so a retry is not refused as busy.
    if (started.isFailure) {
      stopFrameStream()
      return mapThrowable("htc_frames_start_failed", started.exceptionOrNull())
    }
    return null
  }

  fun stopFrameStream() {
    // The sink is cleared before the stream stops, so a late decoded frame is dropped.
    frameSink = null
    runCatching { client?.stopVideoStreaming() }
    frameDecoder?.release()
    frameDecoder = null
  }

  /** One discrete recording: decoded PCM is collected until the stream ends. */
  private inner class DiscreteAudioRecording(val requestId: String) {
    /**
     * Guarded by synchronizing on the stream itself, so decoder writes and the read in finish
     * never interleave.
     */
    private val pcm = java.io.ByteArrayOutputStream()
    /**
     * The defaults match the requested 16000 Hz mono. Each decoded chunk overwrites them with its
     * reported rate and channel count.
     */
    private var sampleRate = 16_000
    private var channels = 1
    private val finishing = java.util.concurrent.atomic.AtomicBoolean(false)
    /**
     * Filled by onSpeechTranscribed. It stays empty if transcription failed to start or produced
     * nothing.
     */
    @Volatile var transcript: String = ""

    private val decoder = HtcAacDecoder { out, hz, n, _ ->
      synchronized(pcm) {
        pcm.write(out)
        sampleRate = hz
        channels = n
      }
    }

    /**
     * Buffers with null data or metadata are dropped before reaching the decoder.
     */
    val bufferCallback = StreamingBufferCallback { bytes, metadata ->
      if (bytes != null && metadata != null) decoder.feed(bytes, metadata)
    }

    val eventCallback = StreamingEventCallback { event ->
      routeStreamingEvent(event)
      // Only STOPPED and ERROR end the recording. Other events are just routed for hardware
      // alerts.
      if (event == StreamingEvent.STOPPED || event == StreamingEvent.ERROR) finish()
    }

    /** Releases the decoder of a recording whose stream never started, without reporting. */
    fun abandon() {
      if (!finishing.compareAndSet(false, true)) return
      decoder.release()
    }

    fun finish() {
      // The deadline and a stream event can both call finish; only the first proceeds.
      if (!finishing.compareAndSet(false, true)) return
      runCatching { client?.stopAudioStreaming() }
      runCatching { client?.stopTranscription() }
      decoder.release()
      discreteRecorder = null
      // Unparking the transcript key means a transcript arriving after finish is not taken as a
      // discrete result.
      pending.remove(KEY_DISCRETE_STT)

      val bytes = synchronized(pcm) { pcm.toByteArray() }
      // 32000 bytes of 16000 Hz mono 16-bit PCM gives 32000 × 1000 / (16000 × 1 × 2) = 1000 ms.
      val durationMs = if (sampleRate > 0 && channels > 0) {
        (bytes.size * 1000L) / (sampleRate.toLong() * channels * 2)
      } else 0L
      // An empty capture yields a null path rather than a header-only WAV.
      val path = if (bytes.isEmpty()) null else writeWav(bytes, sampleRate, channels)
      // The recording is always reported as a success. With no audio, the duration is 0 and the
      // path is null.
      core?.onAudioRecorded(requestId, AudioRecording(transcript, durationMs, path), null)
      HtcLog.i("audio", "discrete_done bytes=${bytes.size} ms=$durationMs transcript_len=${transcript.length}")
    }
  }

  /**
   * Continuous transcription on the glasses; HTC delivers final transcripts only.
   */
  override fun startSttSession(requestId: String, config: SttConfigWire) {
    val c = client
    if (c == null) {
      core?.onSttStarted(requestId, sdkNotReadyError())
      return
    }
    if (!isGlassesPermissionGranted(Permission.MICROPHONE)) {
      core?.onSttStarted(requestId, micPermissionMissing())
      return
    }
    // A partial request is accepted and only logged.
    if (config.partial) {
      HtcLog.i("stt", "partial transcripts requested but HTC emits final-only")
    }
    // The return inside onFailure leaves startSttSession, so sttActive is set only after a
    // successful start.
    runCatching { c.startTranscription(true) }.onFailure {
      core?.onSttStarted(requestId, mapThrowable("htc_stt_start_failed", it))
      return
    }
    sttActive = true
    core?.onSttStarted(requestId, null)
  }

  override fun stopSttSession() {
    // Cleared before stopping, so a transcript racing the stop is already ignored.
    sttActive = false
    // Failures are ignored: there is no error channel on this call.
    runCatching { client?.stopTranscription() }
  }

  /**
   * HTC synthesizes the audio and the glasses play it; the phone has no part in it.
   */
  override fun speak(requestId: String, text: String, config: SpeakConfigWire) {
    val c = client
    if (c == null) {
      core?.onSpeakCompleted(requestId, sdkNotReadyError())
      return
    }
    // These settings are ignored, and the log says so.
    if (config.voice != null || config.rate != 1.0 || config.pitch != 1.0 || config.volume != 1.0) {
      HtcLog.i(
          "speak",
          "voice/rate/pitch/volume ignored — HTC's speakText takes text and locale only",
      )
    }
    // Parked before speakText so onTextSpoken can complete a waiting request.
    pending[KEY_SPEAK] = requestId
    runCatching { c.speakText(text, preferredLocale()) }.onFailure {
      pending.remove(KEY_SPEAK)
      core?.onSpeakCompleted(requestId, mapThrowable("htc_speak_failed", it))
      return
    }
    // Without waitForCompletion the request completes as soon as the SDK has taken the
    // text; otherwise onTextSpoken completes it.
    if (!config.waitForCompletion) {
      pending.remove(KEY_SPEAK)
      core?.onSpeakCompleted(requestId, null)
    }
  }

  override fun cancelSpeak() {
    // Only logs. A request that waits for completion still completes through onTextSpoken.
    HtcLog.i("speak", "cancel requested — HTC's SDK has no way to stop speakText mid-utterance")
  }

  override fun earcon(sound: EarconSound, volume: Float) = audio.earcon(sound, volume)

  override fun startHardwareObservers() = audio.startRouteObserver()

  override fun stopHardwareObservers() = audio.stopRouteObserver()

  /**
   * Both the phone's grant and the glasses' own microphone grant are required.
   */
  override fun hasMicPermission(): Boolean =
      audio.hasMicPermission() && isGlassesPermissionGranted(Permission.MICROPHONE)

  // ---------------------------------------------------------------------------
  // Hardware alerts, which HTC reports as streaming events. Overheating carries no
  // level, so it maps to SEVERE.

  private fun routeStreamingEvent(event: StreamingEvent?) {
    // Called from every stream's event callback, so an alert is reported whichever stream is
    // running.
    when (event) {
      StreamingEvent.GLASS_OVERHEATING -> {
        HtcLog.w("hardware", "glasses_overheating")
        core?.onThermalAlert(ThermalSeverity.SEVERE)
      }
      StreamingEvent.BATTERY_LOW -> {
        HtcLog.w("hardware", "battery_low")
        core?.onBatteryLow()
      }
      else -> Unit
    }
  }

  // ---------------------------------------------------------------------------
  // Internals

  @Volatile private var connected = false

  /**
   * Answers from the cached result when there is one, otherwise asks the glasses
   * through `checkPermission` and caches the answer.
   */
  private fun isGlassesPermissionGranted(permission: Permission): Boolean {
    // A cached denial answers false without asking again. A later grant is seen only once
    // onPermissionResult updates the cache.
    glassesPermissions[permission]?.let { return it == PermissionResult.GRANT }
    val c = client ?: return false
    // A throwing or null check answers false and is not cached, so the next call asks again.
    val reported = runCatching { c.checkPermission(permission) }.getOrNull() ?: return false
    glassesPermissions[permission] = reported
    return reported == PermissionResult.GRANT
  }

  /**
   * Falls back to the phone's default locale when there is no client or the SDK throws or returns
   * null.
   */
  private fun preferredLocale(): java.util.Locale =
      runCatching { client?.getUserPreferredLocale() }.getOrNull() ?: java.util.Locale.getDefault()

  private fun writeTempFile(bytes: ByteArray, ext: String): String {
    val dir = applicationContext.cacheDir
    // A random name keeps concurrent captures from overwriting each other in the cache directory.
    val file = java.io.File(dir, "htc-${UUID.randomUUID()}.$ext")
    file.writeBytes(bytes)
    return file.absolutePath
  }

  /** Writes a WAV header followed by the PCM. */
  private fun writeWav(pcm: ByteArray, rate: Int, channels: Int): String {
    // The header is sized from pcm.size, so the whole PCM is written right after it in one go.
    val dir = applicationContext.cacheDir
    val file = java.io.File(dir, "htc-${UUID.randomUUID()}.wav")
    file.outputStream().use { out ->
      out.write(wavHeader(pcm.size, rate, channels))
      out.write(pcm)
    }
    return file.absolutePath
  }

  /**
   * The session form of the not-ready error. sdkNotReadyError carries the same code and message as
   * a BridgeError.
   */
  private fun sdkNotReady() = DeviceSessionError.PlatformError(
      SDK_NOT_READY_CODE,
      SDK_NOT_READY_MESSAGE,
  )

  private fun sdkNotReadyError() = BridgeError(SDK_NOT_READY_CODE, SDK_NOT_READY_MESSAGE)

  /** The registration gate, which is not an account sign-in to be automated. */
  private fun unregisteredAppSession() = DeviceSessionError.PlatformError(
      "htc_app_not_registered",
      "HTC has not whitelisted this app, so the glasses refuse to talk to it. There is no " +
          "self-serve registration form: access is granted by HTC on request. Development against " +
          "HTC's own simulator needs no registration at all, so this only blocks real hardware.",
  )

  /**
   * Not paired and not worn both map to NoEligibleDevice. Any other throwable becomes
   * htc_connect_failed with its class name and message.
   */
  private fun sessionErrorFor(t: Throwable): DeviceSessionError = when (t) {
    is ViveGlassError.UnRegisteredAppException -> unregisteredAppSession()
    is ViveGlassError.NoPairedGlassesException,
    is ViveGlassError.GlassesNotWornException,
        -> DeviceSessionError.NoEligibleDevice
    else -> DeviceSessionError.PlatformError("htc_connect_failed", "${t.javaClass.simpleName}: ${t.message}")
  }

  /**
   * Maps the SDK's exceptions to registration outcomes rather than flattening them.
   */
  private fun registrationOutcomeFor(t: Throwable): RegistrationOutcome = when (t) {
    is ViveGlassError.UnRegisteredAppException -> RegistrationOutcome.Required
    is ViveGlassError.UnsupportedROMVersionException ->
        RegistrationOutcome.Unavailable(UNSUPPORTED_ROM_REASON)
    is ViveGlassError.GlassesNotWornException ->
        RegistrationOutcome.Unavailable(
            "the glasses are not being worn. HTC refuses the connection until they are on the " +
                "wearer — a hardware privacy behaviour, not a bug.",
        )
    is ViveGlassError.NoPairedGlassesException ->
        RegistrationOutcome.Unavailable("no glasses are paired in VIVE Connect")
    is ViveGlassError.GlassesPermissionDeniedException ->
        RegistrationOutcome.Unavailable("the wearer denied a glasses-side permission in VIVE Connect")
    is ViveGlassError.UnConnectedToServiceException ->
        RegistrationOutcome.Unavailable(
            "VIVE Connect is not running or not installed. It is not optional infrastructure: it " +
                "owns pairing, the auth handshake and the user's language setting.",
        )
    else -> RegistrationOutcome.Unavailable("${t.javaClass.simpleName}: ${t.message}")
  }

  /**
   * A plain alias kept for the photo path; it returns the same error as resourceConflictError.
   */
  private fun resourceConflict(what: String) = resourceConflictError(what)

  /** The SDK reports a contended resource as a completion status, not a connection fault. */
  private fun resourceConflictError(what: String) = BridgeError(
      "htc_resource_conflict",
      "the glasses refused $what because something else holds the resource — typically HTC's own " +
          "assistant, or another of our own streams. Stop the other stream and retry.",
  )

  /**
   * The missing grant is the GLASSES' own, not the phone's. The code is distinct from
   * `htc_resource_conflict` on purpose — the remedy is an Activity call.
   */
  private fun cameraPermissionMissing() = BridgeError(
      "htc_camera_permission",
      "HTC has not granted camera access ON THE GLASSES. This is separate from the phone's camera " +
          "permission — request it from an Activity with " +
          "HtcGlassesPermissions.request(activity, Kind.CAMERA).",
  )

  /**
   * Microphone counterpart of cameraPermissionMissing, with its own distinct code.
   */
  private fun micPermissionMissing() = BridgeError(
      "htc_microphone_permission",
      "HTC has not granted microphone access ON THE GLASSES. This is separate from the phone's " +
          "RECORD_AUDIO permission — request it from an Activity with " +
          "HtcGlassesPermissions.request(activity, Kind.MICROPHONE).",
  )

  /**
   * The message is the throwable's simple class name and message, for example
   * "IllegalStateException: busy".
   */
  private fun mapThrowable(code: String, t: Throwable?) =
      BridgeError(code, "${t?.javaClass?.simpleName}: ${t?.message}")

  private fun frameRateFor(requested: Int): VideoStreamingFormat.FrameRate {
    // The vendor table picks a rung, and this maps it onto the SDK enum. 5, 8, 15 and 24 map
    // directly; any other value, including 30, becomes FPS_30.
    val rung = vendorFrameRateRung("htc", requested)
    return when (rung) {
      5 -> VideoStreamingFormat.FrameRate.FPS_5
      8 -> VideoStreamingFormat.FrameRate.FPS_8
      15 -> VideoStreamingFormat.FrameRate.FPS_15
      24 -> VideoStreamingFormat.FrameRate.FPS_24
      else -> VideoStreamingFormat.FrameRate.FPS_30
    }
  }

  companion object {
    const val SDK_NOT_READY_CODE = "htc_sdk_not_ready"
    const val SDK_NOT_READY_MESSAGE = "the VIVE AI Glasses client has not been created yet"

    /**
     * Operation keys into pending. There is one slot per key, so each operation has at most one
     * request in flight.
     */
    const val KEY_REGISTER = "register"
    const val KEY_SESSION = "session"
    const val KEY_PHOTO = "photo"
    const val KEY_SPEAK = "speak"
    const val KEY_DISCRETE_STT = "discrete_stt"
    /** Used only when the caller leaves the cap to us. */
    const val DEFAULT_RECORD_SECONDS = 30

    /**
     * Used when captureVideo's caller sets no maxDurationSeconds, before the vendor cap is
     * applied.
     */
    const val DEFAULT_VIDEO_SECONDS = 10

    const val NOT_UP_REASON =
        "the glasses did not come up. Check they are paired in VIVE Connect, powered on, and " +
            "being worn - HTC refuses the connection when they are not on the wearer."

    const val UNREGISTERED_APP_MESSAGE =
        "HTC has not whitelisted this app, so the glasses refuse to talk to it. There is no " +
            "self-serve registration form: access is granted by HTC on request. Development " +
            "against HTC's own simulator needs no registration at all, so this only blocks real " +
            "hardware."

    const val UNSUPPORTED_ROM_REASON =
        "the glasses are running a firmware version this SDK does not support. Update them in " +
            "VIVE Connect."

    /**
     * The one fixed device identity reported for reachability, connection success and immediate
     * session creation.
     */
    val EAGLE_DEVICE = DeviceInfo(
        "vive_eagle",
        "HTC VIVE Eagle",
        "",
        DeviceType.UNKNOWN,
        GlassesVendor.HTC.wireId,
        GlassesDeviceType.VIVE_EAGLE.wireId,
    )

    /**
     * Converts the Int sizes to the unsigned types the core helper takes.
     */
    fun wavHeader(dataSize: Int, sampleRate: Int, channels: Int): ByteArray =
        com.zennelor.glasses.core.wavHeader(
            dataSize.toUInt(),
            sampleRate.toUInt(),
            channels.toUShort(),
        )
  }
}
