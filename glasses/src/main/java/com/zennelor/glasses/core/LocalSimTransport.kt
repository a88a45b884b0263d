/*
 * Simulates a glasses transport entirely in memory. Connect steps through a fixed sequence of
 * states and publishes each one as an event. Capture, recording and speech calls return made-up
 * results, but only while the stored state is Active. A single mutex serializes every change to
 * the stored state, and the changes go out through a shared event flow with no replay, so a
 * collector only sees events emitted after it subscribes. Frame and audio flows emit empty
 * payloads on a timer until the collector cancels, and transcriptions use the platform speech
 * engine when a context was supplied.
 */
package com.zennelor.glasses.core

import android.content.Context
import com.zennelor.glasses.core.runtime.PlatformSttEngine
import com.zennelor.glasses.core.runtime.SystemSttSessionFactory
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/**
 * In-memory transport that emulates a minimal Ray-Ban Meta surface.
 */
public class LocalSimTransport(
    private val applicationContext: Context? = null,
    /** Vendor reported on [currentVendorId]. */
    private val simVendorId: String = GlassesVendor.META.wireId,
    private val simModelId: String = "rayban_meta",
    private val simModelName: String = "Meta Ray-Ban (LocalSim)",
) : com.zennelor.glasses.core.GlassesTransport {
    /**
     * With no replay and 128 buffer slots, emit does not suspend; if collectors fall behind, the
     * oldest pending event is dropped, so a slow collector can miss intermediate states from
     * connect.
     */
    private val _events = MutableSharedFlow<TransportEvent>(
        replay = 0,
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    override val events: SharedFlow<TransportEvent> = _events.asSharedFlow()

    private val stateMutex = Mutex()
    /**
     * Guarded by stateMutex; isActive reads it, while connect, disconnect and injectStateChange
     * write it.
     */
    private var currentState: GlassesState = GlassesState.NotRegistered

    override fun currentDeviceModelId(): String = simModelId

    override fun currentVendorId(): String = simVendorId

    /**
     * deviceType is META_RAYBAN only when the vendor id equals Meta's wire id; any other vendor
     * gives UNKNOWN.
     */
    private val mockDevice = DeviceInfo(
        id = "local_sim_rayban",
        modelName = simModelName,
        firmwareVersion = "sim-1.0.0",
        deviceType = if (simVendorId == GlassesVendor.META.wireId) DeviceType.META_RAYBAN else DeviceType.UNKNOWN,
        vendor = simVendorId,
        modelId = simModelId,
    )

    private val scopeJob: CompletableJob = SupervisorJob()

    /**
     * deviceId is not read, so any value, including null, connects to the mock device and the
     * result is always Ok.
     */
    override suspend fun connect(deviceId: String?): ZennelorResult<Unit, ConnectError> {
        stateMutex.withLock {
            val discovered = GlassesState.DeviceDiscovered(mockDevice.id)
            val connecting = GlassesState.Connecting(mockDevice.id)
            val connected = GlassesState.Active(ActiveState.Connected(mockDevice, CameraStatus.READY))
            
            // The whole run is emitted while the lock is held, so no other state writer can
            // interleave, and subscribers receive Registered, DeviceDiscovered, Connecting and
            // Active in that order.
            for (nextState in listOf(GlassesState.Registered, discovered, connecting, connected)) {
                currentState = nextState
                _events.emit(TransportEvent.StateChanged(nextState))
            }
        }
        return ZennelorResult.Ok(Unit)
    }

    override suspend fun disconnect() {
        stateMutex.withLock {
            currentState = GlassesState.Disconnected(DisconnectCause.UserRequested)
            _events.emit(TransportEvent.StateChanged(currentState))
        }
    }

    override suspend fun shutdown() {
        scopeJob.cancel()
    }

    override suspend fun capturePhoto(config: PhotoConfig): ZennelorResult<Photo, CaptureError> {
        // The state is checked once; a disconnect after this check does not stop the photo from
        // being returned.
        if (!isActive()) return ZennelorResult.Err(CaptureError.NotConnected)
        return ZennelorResult.Ok(
            Photo(
                uri = "file:///tmp/localsim/photo-${UUID.randomUUID()}.jpg",
                width = 1280,
                height = 720,
                format = config.format,
                exif = null,
            )
        )
    }

    override suspend fun captureVideo(config: VideoConfig): ZennelorResult<VideoClip, CaptureError> {
        if (!isActive()) return ZennelorResult.Err(CaptureError.NotConnected)
        return ZennelorResult.Ok(
            VideoClip(
                uri = "file:///tmp/localsim/video-${UUID.randomUUID()}.mp4",
                durationMs = ((config.maxDurationSeconds ?: 3) * 1000).toLong(),
                format = config.format,
                width = 1280,
                height = 720,
            )
        )
    }

    override suspend fun recordAudio(config: AudioRecordConfig): ZennelorResult<AudioRecording, AudioError> {
        if (!isActive()) return ZennelorResult.Err(AudioError.NotConnected)
        return ZennelorResult.Ok(
            AudioRecording(
                transcript = "",
                audioDurationMs = ((config.maxDurationSeconds ?: 15) * 1000).toLong(),
                rawAudioUri = "file:///tmp/localsim/audio-${UUID.randomUUID()}.wav",
            )
        )
    }

    override fun videoFrames(config: VideoFrameConfig): Flow<VideoFrame> = flow {
        var seq = 0L
        // The frame rate is raised to at least 1, so 30 gives 33 ms (integer division) and 0 gives
        // 1000 ms; the outer clamp keeps the delay at 1 ms or more for rates above 1000.
        val intervalMs = (1000L / config.frameRate.coerceAtLeast(1)).coerceAtLeast(1L)
        // Runs until the collector cancels; delay is where cancellation takes effect.
        while (true) {
            emit(
                VideoFrame(
                    timestampMs = System.currentTimeMillis(),
                    width = 640,
                    height = 480,
                    data = ByteArray(0),
                    format = config.format,
                )
            )
            seq++
            delay(intervalMs)
        }
    }

    override fun audioChunks(config: AudioChunkConfig): Flow<AudioChunk> = flow {
        while (true) {
            emit(
                AudioChunk(
                    timestampMs = System.currentTimeMillis(),
                    sampleRate = config.sampleRate,
                    data = ByteArray(0),
                )
            )
            // chunkMillis is used as the pause between chunks with no clamping.
            delay(config.chunkMillis.toLong())
        }
    }

    override fun transcriptions(config: TranscriptionConfig): Flow<Transcript> = callbackFlow {
        val ctx = applicationContext
        // Without a context the flow stays open and emits nothing until the collector cancels it.
        if (ctx == null) {
            awaitClose { }
            return@callbackFlow
        }
        val engine = PlatformSttEngine(SystemSttSessionFactory(ctx))
        val handle = engine.start(
            config = config,
            onTranscript = { trySend(it) },
            onError = { close(it) },
        )
        // When collection stops, the engine handle is closed so the speech session ends with the
        // flow.
        awaitClose { handle.close() }
    }

    override suspend fun speak(text: String, config: SpeakConfig): ZennelorResult<Unit, AudioError> {
        if (!isActive()) return ZennelorResult.Err(AudioError.NotConnected)
        return ZennelorResult.Ok(Unit)
    }

    override suspend fun cancelSpeak() {
        // no-op for stub
    }

    override suspend fun earcon(sound: EarconSound, volume: Float) {
        // no-op for stub
    }

    /**
     * Skips the connect sequence and accepts any state; injecting Active makes the capture and
     * speech calls succeed without connecting.
     */
    public suspend fun injectStateChange(state: GlassesState) {
        stateMutex.withLock {
            currentState = state
            _events.emit(TransportEvent.StateChanged(state))
        }
    }

    /**
     * Does not take the mutex because it leaves currentState untouched.
     */
    public suspend fun injectHardwareAlert(alert: HardwareAlert) {
        _events.emit(TransportEvent.HardwareAlertEvent(alert))
    }

    /**
     * Reads under the same lock as the writers, so it never sees a state halfway through being
     * set.
     */
    private suspend fun isActive(): Boolean = stateMutex.withLock {
        currentState is GlassesState.Active
    }
}
