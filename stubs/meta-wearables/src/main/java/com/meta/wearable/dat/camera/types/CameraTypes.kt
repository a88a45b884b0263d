// Stand-in for the vendor's wearables SDK (not served): the called members only, written from the callers.
package com.meta.wearable.dat.camera.types

import java.nio.ByteBuffer

/** Stream quality; the simulated camera sends frames of [width] x [height]. */
enum class VideoQuality(internal val width: Int, internal val height: Int) {
    LOW(320, 240), MEDIUM(640, 480), HIGH(1280, 720)
}

data class StreamConfiguration(val videoQuality: VideoQuality, val frameRate: Int)

enum class StreamState { STARTING, STARTED, STREAMING, STOPPING, STOPPED, CLOSED, PAUSED }

/** One camera frame: packed I420 in [buffer]. */
class VideoFrame(val buffer: ByteBuffer, val width: Int, val height: Int, val presentationTimeUs: Long)

sealed class PhotoData {
    class Bitmap(val bitmap: android.graphics.Bitmap) : PhotoData()
    class HEIC(val data: ByteBuffer) : PhotoData()
}

sealed class CaptureError {
    object DeviceDisconnected : CaptureError()
    object NotStreaming : CaptureError()
    object CaptureInProgress : CaptureError()
    data class CaptureFailed(val description: String) : CaptureError()
}
