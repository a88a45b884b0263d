/*
 * Turns the camera stream's frames into VideoFrame values sent to a producer scope. When raw YUV
 * is requested, it checks the first frame's NV12 layout and records the result in
 * ZennelorMeta.rawDecodeApplied. Instances come only from create, which fills every lateinit
 * field. run then suspends while collecting session.videoStream, keeping local timestamp state
 * across frames so that emitted millisecond timestamps strictly increase.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.LogLevel
import com.zennelor.glasses.core.RuntimeEvent
import com.zennelor.glasses.core.VideoFrame
import com.zennelor.glasses.core.VideoFrameConfig
import com.zennelor.glasses.core.VideoFrameFormat
import com.meta.wearable.dat.camera.Stream
import kotlinx.coroutines.channels.ProducerScope

// =============================================================================
// VideoFramesJob — collects the Meta DAT video stream and forwards each frame
// into the callback flow.
//
// When raw frames are requested, a first-frame sanity check warns once (logs
// only, never a crash) if the buffer is not the expected NV12 layout
// (dimensions even, buffer length width*height*3/2).
// =============================================================================
internal class VideoFramesJob private constructor() {
    private lateinit var config: VideoFrameConfig
    private lateinit var session: Stream
    private lateinit var bridge: MetaHardwareBridge
    private lateinit var producerScope: ProducerScope<VideoFrame>

    suspend fun run() {
        // State shared with the collector: the first-frame check, the warn-once
        // flag and the last emitted timestamps.
        var first = true
        var rawLayoutWarned = false
        var lastTsMs = Long.MIN_VALUE
        var lastTsUs = Long.MIN_VALUE
        // Decided once per run from config, which also gives the format attached to each emitted
        // frame.
        val rawRequested = config.format === VideoFrameFormat.RAW_YUV
        session.videoStream.collect { value ->
            if (first) {
                first = false
                val b = value.buffer
                val w = value.width
                val h = value.height
                // Example: a 640×480 frame passes only with 640*480*3/2 = 460800 bytes, and an odd
                // width or any other size fails. When raw is not requested, this is always false.
                val yuvOk = rawRequested && w % 2 == 0 && h % 2 == 0 && b.remaining() == w * h * 3 / 2
                if (rawRequested) {
                    // Record whether the raw layout check passed.
                    ZennelorMeta.rawDecodeApplied = yuvOk
                    if (!yuvOk) {
                        // Warn once; the requested format is left unchanged.
                        rawLayoutWarned = true
                        bridge.eventLogger?.emit(RuntimeEvent.Log(
                            LogLevel.WARN,
                            "video frame layout not confirmed against real NV12 (w=" + w + ", h=" + h + ", bytes=" + b.remaining() + ") -- verify on device; expected even w/h and w*h*3/2 bytes. Per-frame resolution is the source of truth.",
                        ))
                    }
                } else {
                    ZennelorMeta.rawDecodeApplied = false
                }
            }
            // Clamp the presentation timestamp so emitted timestamps strictly
            // increase even if the vendor timestamp jumps back.
            var t = lastTsUs + 1 // minimum presentation timestamp gap (µs)
            val raw = value.presentationTimeUs
            if (raw > t) {
                t = raw
            }
            lastTsUs = t
            // Integer division drops the sub-millisecond part, so frames under 1000 µs apart can
            // share a millisecond.
            val ts = t / 1000
            if (ts < lastTsMs + 1) {
                return@collect // skip frames whose millisecond timestamp would not advance
            }
            lastTsMs = ts
            val b = value.buffer
            val w = value.width
            val h = value.height
            val bytes = ByteArray(b.remaining()).also { b.duplicate().get(it) }
            // JPEG frames are encoded from the YUV buffer; a frame that fails to encode is dropped.
            val data = if (rawRequested) bytes else bridge.yuv420ToJpeg(bytes, w, h) ?: return@collect
            // trySend returns at once without suspending the collector.
            producerScope.trySend(
                VideoFrame(
                    data = data,
                    width = w,
                    height = h,
                    timestampMs = ts,
                    format = config.format,
                ),
            )
        }
    }

    companion object {
        fun create(
            config: VideoFrameConfig,
            session: Stream,
            bridge: MetaHardwareBridge,
            producerScope: ProducerScope<VideoFrame>,
        ): VideoFramesJob = VideoFramesJob().also {
            // Sets every lateinit field, so run never reads an uninitialized one.
            it.config = config
            it.session = session
            it.bridge = bridge
            it.producerScope = producerScope
        }
    }
}
