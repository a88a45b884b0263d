/*
 * Takes one photo from the current stream session and always reports the outcome once through
 * core?.onPhotoCaptured for the given requestId. It first waits up to 12 s for the stream to reach
 * STREAMING. Then it either encodes the next live video frame to JPEG (frameGrab) or asks the
 * session for a discrete still. The result is written to a temp file. Errors from every path,
 * including thrown exceptions, are turned into a BridgeError instead of propagating.
 */
package com.zennelor.glasses.meta

import android.util.Log
import com.zennelor.glasses.core.BridgeError
import com.zennelor.glasses.core.CapturedPhoto
import com.zennelor.glasses.core.PhotoFormat
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.camera.types.StreamState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MetaHardwareBridge.capturePhotoTask(requestId: String, frameGrab: Boolean) {
    // Milliseconds since the previous capture started, only for the log line; -1 when
    // lastPhotoStartNanos is 0, and a 2,500,000,000 ns gap logs as 2500.
    val t0 = if (lastPhotoStartNanos != 0L) (System.nanoTime() - lastPhotoStartNanos) / 1_000_000 else -1L
    lastPhotoStartNanos = System.nanoTime()
    Log.i("Zennelor", "photo: capture start (req=$requestId, frameGrab=$frameGrab, ${t0}ms since last)")
    // The session is read under stateMutex, but the lock is released before the long waits below,
    // so those waits never hold it.
    val session = stateMutex.withLock { streamSession }
    if (session == null) {
        Log.w("Zennelor", "photo: capture FAILED no_stream (streamSession null)")
        core?.onPhotoCaptured(
            requestId,
            null,
            BridgeError("no_stream", "stream not open")
        )
        return
    }

    var captured: CapturedPhoto? = null
    var err: BridgeError? = null
    try {
        // Block until the stream is running before capturing.
        val ready = withTimeoutOrNull(12_000L) { session.state.first { it == StreamState.STREAMING } }
        // The state value is checked again after first() returns, so a stream that left STREAMING
        // right after the wait still fails as not_streaming; a null ready means the 12 s timeout
        // expired.
        if (ready == null || session.state.value != StreamState.STREAMING) {
            Log.w("Zennelor", "photo: capture FAILED not_streaming (state=${session.state.value})")
            core?.onPhotoCaptured(
                requestId,
                null,
                BridgeError("not_streaming", "stream not ready")
            )
            return
        }

        if (frameGrab) {
            // Frame-grab: encode the next frame of the live stream.
            Log.i("Zennelor", "photo: frame-grab")
            // Waits at most 8 s for a frame; on timeout frame is null and capture_failed is
            // reported.
            val frame = withTimeoutOrNull(8_000L) { session.videoStream.first() }
            if (frame != null) {
                // Copy the frame buffer without moving its position, then encode to JPEG.
                val yuvBytes = ByteArray(frame.buffer.remaining())
                // duplicate() shares the bytes but has its own position, so copying from it leaves
                // the original buffer's position as it was; remaining() sizes the copy from that
                // position to the limit.
                frame.buffer.duplicate().get(yuvBytes)
                val jpegBytes = yuv420ToJpeg(yuvBytes, frame.width, frame.height)
                if (jpegBytes != null) {
                    captured = CapturedPhoto(
                        uri = writeTempFile(jpegBytes, "jpg"),
                        width = frame.width,
                        height = frame.height,
                        format = PhotoFormat.JPEG
                    )
                } else {
                    // yuv420ToJpeg signals failure by returning null, which becomes an error here
                    // rather than an exception.
                    err = BridgeError("capture_failed", "could not encode stream frame")
                }
            } else {
                err = BridgeError("capture_failed", "no frame from live stream")
            }
        } else {
            // Discrete: capture a still photo through the stream session.
            Log.i("Zennelor", "photo: discrete")
            // capturePhoto() returns DatResult<PhotoData, CaptureError>.
            session.capturePhoto()
                .onSuccess { photo ->
                    when (photo) {
                        is PhotoData.Bitmap -> {
                            val jpegBytes = bitmapToJpeg(photo.bitmap)
                            captured = CapturedPhoto(
                                uri = writeTempFile(jpegBytes, "jpg"),
                                width = photo.bitmap.width,
                                height = photo.bitmap.height,
                                format = PhotoFormat.JPEG
                            )
                        }
                        is PhotoData.HEIC -> {
                            // HEIC results report fixed 1280x720 dimensions regardless of the
                            // actual image.
                            val heicBytes = heicToBytes(photo.data)
                            captured = CapturedPhoto(
                                uri = writeTempFile(heicBytes, "heic"),
                                // Fixed dimensions are reported for HEIC photos.
                                width = 1280,
                                height = 720,
                                format = PhotoFormat.HEIC
                            )
                        }
                    }
                }
                .onFailure { error, _ -> err = mapCaptureError(error) }
        }
        // err and captured are assigned inside lambdas, so they are read with ?. rather than
        // smart-cast.
        if (err != null) {
            Log.w(
                "Zennelor",
                "photo: capture FAILED ${err?.code} (${err?.message}) streamState=${session.state.value}"
            )
        } else {
            Log.i(
                "Zennelor",
                "photo: capture OK ${captured?.width}x${captured?.height} fmt=${captured?.format} savedUri=${captured?.uri != null}"
            )
        }
        // Reached on both the frame-grab and discrete paths; on success err is null, and on an
        // error captured stays null.
        core?.onPhotoCaptured(requestId, captured, err)
    } catch (t: Throwable) {
        // runCatching keeps a failing state read from throwing out of the catch block and skipping
        // the failure report.
        val streamState = runCatching { session.state.value }.getOrNull()
        Log.w("Zennelor", "photo: capture EXCEPTION ${t.message} streamState=$streamState")
        core?.onPhotoCaptured(
            requestId,
            null,
            BridgeError("capture_photo_failed", t.message ?: "capture failed")
        )
    }
}
