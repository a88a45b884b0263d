/*
 * Exposes HTC Vive Eagle glasses through the GlassesTransport interface by handing most requests
 * to a RealMetaCore that drives an HtcEagleBridge, and turning the core's result types into
 * ZennelorResult values. Events the core reports are passed on through one shared flow. Frame,
 * microphone and transcript streams are cold callback flows that start a stream on the bridge or
 * core when collected and stop it when collection ends. Construction links the core to the bridge,
 * starts hardware observers and registers the instance in the companion object, and shutdown
 * undoes these steps in turn. Outgoing audio is played in coroutines on a private scope.
 */
package com.zennelor.glasses.htc

import android.content.Context

import androidx.fragment.app.FragmentManager

import com.zennelor.glasses.core.AudioChunk
import com.zennelor.glasses.core.AudioChunkConfig
import com.zennelor.glasses.core.AudioError
import com.zennelor.glasses.core.AudioRecordConfig
import com.zennelor.glasses.core.AudioRecording
import com.zennelor.glasses.core.CaptureError
import com.zennelor.glasses.core.ConnectError
import com.zennelor.glasses.core.EarconSound
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.GlassesDeviceType
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.GlassesVendor
import com.zennelor.glasses.core.OutgoingAudioFidelity
import com.zennelor.glasses.core.OutgoingAudioQueue
import com.zennelor.glasses.core.Photo
import com.zennelor.glasses.core.PhotoConfig
import com.zennelor.glasses.core.RealMetaCapturePhotoResult
import com.zennelor.glasses.core.RealMetaCaptureVideoResult
import com.zennelor.glasses.core.RealMetaCore
import com.zennelor.glasses.core.RealMetaRecordAudioResult
import com.zennelor.glasses.core.RealMetaSpeakResult
import com.zennelor.glasses.core.SpeakConfig
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptSink
import com.zennelor.glasses.core.TranscriptionConfig
import com.zennelor.glasses.core.TransportEvent
import com.zennelor.glasses.core.TransportEventObserver
import com.zennelor.glasses.core.VideoClip
import com.zennelor.glasses.core.VideoConfig
import com.zennelor.glasses.core.VideoFrame
import com.zennelor.glasses.core.VideoFrameConfig
import com.zennelor.glasses.core.VideoFrameFormat
import com.htc.viveglass.sdk.client.ViveGlassClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.callbackFlow

class HtcEagleTransport
    /**
     * Generates Java constructors both with and without the eventLogger argument, which defaults
     * to null.
     */
    @JvmOverloads
    constructor(
        applicationContext: Context,
        eventLogger: EventLogger? = null,
    ) : GlassesTransport {
        // Both ids are fixed values, so they are returned even before any device is connected.
        override fun currentDeviceModelId(): String? = GlassesDeviceType.VIVE_EAGLE.wireId

        override fun currentVendorId(): String = GlassesVendor.HTC.wireId

        // With no replay and a 256-slot buffer that drops the oldest item, tryEmit never suspends
        // or fails: subscribers only see events sent after they subscribe, and a subscriber that
        // falls 256 events behind loses the oldest ones.
        private val _events = MutableSharedFlow<TransportEvent>(replay = 0, extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        override val events: SharedFlow<TransportEvent> = _events.asSharedFlow()

        // SupervisorJob keeps one failed audio launch from cancelling the others; shutdown cancels
        // this scope, after which new launches do not run.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        // The bridge is built first because the core takes it as a constructor argument.
        private val bridge = HtcEagleBridge(applicationContext, eventLogger)
        private val outgoingAudio =
            OutgoingAudioQueue(
                scope,
                { rate, pcm -> bridge.audio.playOutgoingAudioChunk(rate, pcm) },
                { bridge.audio.flushOutgoingAudio() },
            )
        private val core =
            RealMetaCore(
                bridge,
                object : TransportEventObserver {
                    // Uses the non-suspending tryEmit because this callback is a plain function
                    // that the core may call from any thread.
                    override fun onEvent(event: TransportEvent) {
                        _events.tryEmit(event)
                    }
                },
            )

        // Runs after the property initializers, so the bridge and core already exist. Setting
        // active replaces any earlier transport, which activeClient then no longer returns.
        init {
            bridge.attachCore(core)
            bridge.startHardwareObservers()
            active = this
        }

        override suspend fun connect(deviceId: String?): ZennelorResult<Unit, ConnectError> {
            // A null error from the core means success; any non-null error is returned unchanged
            // inside Err.
            core.connect(deviceId)?.let { return ZennelorResult.Err(it) }
            return ZennelorResult.Ok(Unit)
        }

        override suspend fun disconnect() = core.disconnect()

        // The core shuts down before the hardware observers stop and the bridge is torn down. The
        // transport registration is cleared only if it still points to this instance, so a newer
        // transport stays registered, and the scope is cancelled last.
        override suspend fun shutdown() {
            core.shutdown()
            bridge.stopHardwareObservers()
            bridge.teardown()
            if (active === this) active = null
            scope.cancel()
        }

        // Exhaustive when that maps each case of the core's result type onto the matching
        // ZennelorResult case.
        override suspend fun capturePhoto(config: PhotoConfig): ZennelorResult<Photo, CaptureError> =
            when (val res = core.capturePhoto(config.resolution, config.format, config.dedicatedCapture)) {
                is RealMetaCapturePhotoResult.Ok -> ZennelorResult.Ok(res.photo)
                is RealMetaCapturePhotoResult.Err -> ZennelorResult.Err(res.error)
            }

        override suspend fun captureVideo(config: VideoConfig): ZennelorResult<VideoClip, CaptureError> =
            when (
                val res = core.captureVideo(config.maxDurationSeconds, config.includeAudio, config.format, config.resolution, config.frameRate)
            ) {
                is RealMetaCaptureVideoResult.Ok -> ZennelorResult.Ok(res.clip)
                is RealMetaCaptureVideoResult.Err -> ZennelorResult.Err(res.error)
            }

        override suspend fun stopVideo() {
            core.abortCaptureVideo()
        }

        // Nothing starts until the flow is collected, and each collector starts its own frame
        // stream on the bridge.
        override fun videoFrames(config: VideoFrameConfig): Flow<VideoFrame> =
            callbackFlow {
                val startErr =
                    bridge.startFrameStream(wantJpeg = config.format != VideoFrameFormat.RAW_YUV, frameRate = config.frameRate) {
                            // Integer division truncates the microsecond timestamp, so 1_234_567
                            // µs becomes 1234 ms; the original microsecond value is kept as well.
                            // The trySend result is ignored, so a frame that does not fit in the
                            // flow's buffer is dropped.
                            jpegBytes,
                            width,
                            height,
                            timestampUs,
                        ->
                        trySend(
                            VideoFrame(
                                timestampMs = timestampUs / 1000,
                                width = width,
                                height = height,
                                data = jpegBytes,
                                format = config.format,
                                timestampUs = timestampUs,
                            ),
                        )
                    }
                // close must be called before returning, because callbackFlow fails if its block
                // ends while the channel is still open. Returning here skips awaitClose, so
                // stopFrameStream is never called for a stream that did not start, and the
                // collector receives the exception with the code and message.
                if (startErr != null) {
                    close(IllegalStateException("${startErr.code}: ${startErr.message}"))
                    return@callbackFlow
                }
                // Suspends until the collector cancels or the channel closes, then stops the
                // bridge's frame stream.
                awaitClose { bridge.stopFrameStream() }
            }

        override suspend fun recordAudio(config: AudioRecordConfig): ZennelorResult<AudioRecording, AudioError> =
            when (val res = core.recordAudio(config.maxDurationSeconds, config.silenceTimeoutSeconds, config.quality)) {
                is RealMetaRecordAudioResult.Ok -> ZennelorResult.Ok(res.recording)
                is RealMetaRecordAudioResult.Err -> ZennelorResult.Err(res.error)
            }

        override fun audioChunks(config: AudioChunkConfig): Flow<AudioChunk> =
            callbackFlow {
                // The callback gives the bridge the trySend success flag, which is false when a
                // chunk could not be buffered.
                val err =
                    bridge.startMicStream { pcm, sampleRate, timestampMs ->
                        trySend(AudioChunk(timestampMs = timestampMs, sampleRate = sampleRate, data = pcm)).isSuccess
                    }
                if (err != null) {
                    close(IllegalStateException("${err.code}: ${err.message}"))
                    return@callbackFlow
                }
                awaitClose { bridge.stopMicStream() }
            }

        override fun transcriptions(config: TranscriptionConfig): Flow<Transcript> =
            callbackFlow {
                val sink =
                    object : TranscriptSink {
                        override fun onTranscript(transcript: Transcript) {
                            trySend(transcript)
                        }
                    }
                // The returned id is kept so that this exact stream is stopped when collection
                // ends.
                val streamId = core.startTranscriptionStream(language = config.language, partial = config.partial, sink = sink)
                awaitClose { core.stopTranscriptionStream(streamId) }
            }

        // On success the core's payload is discarded and only Unit is returned.
        override suspend fun speak(
            text: String,
            config: SpeakConfig,
        ): ZennelorResult<Unit, AudioError> =
            when (val res = core.speak(text, config.voice, config.rate, config.pitch, config.volume, config.waitForCompletion)) {
                is RealMetaSpeakResult.Ok -> ZennelorResult.Ok(Unit)
                is RealMetaSpeakResult.Err -> ZennelorResult.Err(res.error)
            }

        override suspend fun cancelSpeak() {
            core.cancelSpeak()
        }

        override suspend fun earcon(
            sound: EarconSound,
            volume: Float,
        ) {
            core.earcon(sound, volume)
        }

        // Both are constants: this transport never reports a display or a paused camera.
        override val isDisplayCapable: Boolean get() = false
        override val isCameraPaused: Boolean get() = false

        // Returns at once while playback runs in a coroutine on the private scope; after shutdown
        // cancels that scope, chunks are no longer played.
        override fun sendOutgoingAudioChunk(
            sampleRate: Int,
            pcmBytes: ByteArray,
        ) {
            outgoingAudio.send(sampleRate, pcmBytes)
        }

        // Also returns at once; the flush runs later in a coroutine on the same scope.
        override fun cancelOutgoingAudio() {
            outgoingAudio.cancel()
        }

        // Always reports narrowband fidelity for outgoing audio.
        override val outgoingAudioFidelity: OutgoingAudioFidelity get() = OutgoingAudioFidelity.Narrowband

        companion object {
            // Most recently created transport; cleared again when it shuts down.
            @Volatile
            private var active: HtcEagleTransport? = null

            /**
             * Returns null when no transport is registered, or whatever the registered bridge's
             * client holds otherwise.
             */
            internal fun activeClient(): ViveGlassClient? = active?.bridge?.client

            /**
             * Forwards the call to HtcEagleAdapter and returns its Boolean result.
             */
            @JvmStatic
            fun showSimulatorUi(fragmentManager: FragmentManager): Boolean =
                HtcEagleAdapter.showSimulatorUi(fragmentManager)
        }
    }
