// Stand-in for the vendor's wearables SDK (not served): the called members only, written from the callers.
// The simulated camera draws each frame from a frame counter: a diagonal luma ramp that moves
// one step a frame, with chroma that cycles with the counter.
package com.meta.wearable.dat.camera

import com.meta.wearable.dat.camera.types.CaptureError
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.camera.types.VideoFrame
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.WearablesError
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

private const val STREAM_KEY = "stream"

/** Adds a camera stream to a started session (the camera permission must be granted). */
fun DeviceSession.addStream(configuration: StreamConfiguration): DatResult<Stream, WearablesError> {
    if (state.value != DeviceSessionState.STARTED) {
        return DatResult.Failure(WearablesError("session_not_started", "device session is ${state.value}"))
    }
    if (!Wearables.hasPermission(Permission.CAMERA)) {
        return DatResult.Failure(WearablesError("permission_denied", "camera permission not granted"))
    }
    val stream = Stream(this, configuration)
    synchronized(attachments) { attachments.put(STREAM_KEY, stream) }?.close()
    return DatResult.Success(stream)
}

/** Detaches and closes the session's stream, if any. */
fun DeviceSession.removeStream() {
    synchronized(attachments) { attachments.remove(STREAM_KEY) }?.close()
}

class Stream internal constructor(
    private val session: DeviceSession,
    private val configuration: StreamConfiguration,
) : AutoCloseable {
    private val _state = MutableStateFlow(StreamState.STOPPED)
    private val frames = AtomicLong(0)
    private val capturing = AtomicBoolean(false)
    private val width = configuration.videoQuality.width
    private val height = configuration.videoQuality.height
    private val frameIntervalMs = 1000L / configuration.frameRate.coerceIn(1, 60)

    val state: StateFlow<StreamState> = _state.asStateFlow()

    /** Frames while the stream is STREAMING, one each frame interval; ends when it stops. */
    val videoStream: Flow<VideoFrame> = flow {
        state.first { it == StreamState.STREAMING || it == StreamState.CLOSED }
        while (_state.value == StreamState.STREAMING) {
            val n = frames.getAndIncrement()
            emit(VideoFrame(ByteBuffer.wrap(i420Frame(n)), width, height, n * frameIntervalMs * 1000))
            delay(frameIntervalMs)
        }
    }

    fun start() {
        check(session.isLive()) { "device session is not started" }
        if (_state.value == StreamState.STREAMING) return
        // This stub sets STARTING, STARTED and STREAMING back to back, so a StateFlow collector
        // may see only STREAMING. With real glasses the stream moves through these states as the
        // device responds.
        _state.value = StreamState.STARTING
        _state.value = StreamState.STARTED
        _state.value = StreamState.STREAMING
    }

    fun stop() {
        if (_state.value == StreamState.CLOSED || _state.value == StreamState.STOPPED) return
        _state.value = StreamState.STOPPING
        _state.value = StreamState.STOPPED
    }

    override fun close() {
        stop()
        _state.value = StreamState.CLOSED
    }

    /** A still of the current frame. */
    suspend fun capturePhoto(): DatResult<PhotoData, CaptureError> {
        if (!session.isLive()) return DatResult.Failure(CaptureError.DeviceDisconnected)
        if (_state.value != StreamState.STREAMING) return DatResult.Failure(CaptureError.NotStreaming)
        if (!capturing.compareAndSet(false, true)) return DatResult.Failure(CaptureError.CaptureInProgress)
        return try {
            delay(frameIntervalMs) // the shutter waits for the next frame
            val n = frames.get()
            val pixels = IntArray(width * height) { i ->
                val y = luma(i % width, i / width, n)
                (0xFF shl 24) or (y shl 16) or (((y + chromaU(n)) and 0xFF) shl 8) or ((y + chromaV(n)) and 0xFF)
            }
            val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            DatResult.Success(PhotoData.Bitmap(bitmap))
        } catch (e: Exception) {
            DatResult.Failure(CaptureError.CaptureFailed(e.message ?: e.javaClass.simpleName), e)
        } finally {
            capturing.set(false)
        }
    }

    private fun i420Frame(n: Long): ByteArray {
        val ySize = width * height
        val cSize = (width / 2) * (height / 2)
        val out = ByteArray(ySize + 2 * cSize)
        for (y in 0 until height) for (x in 0 until width) out[y * width + x] = luma(x, y, n).toByte()
        out.fill(chromaU(n).toByte(), ySize, ySize + cSize)
        out.fill(chromaV(n).toByte(), ySize + cSize, out.size)
        return out
    }

    private fun luma(x: Int, y: Int, n: Long): Int = ((x + y + 4 * n) and 0xFF).toInt()
    private fun chromaU(n: Long): Int = ((128 + 3 * n) and 0xFF).toInt()
    private fun chromaV(n: Long): Int = ((128 - 5 * n) and 0xFF).toInt()
}
