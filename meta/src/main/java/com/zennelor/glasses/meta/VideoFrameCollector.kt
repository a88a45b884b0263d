/*
 * Turns each camera frame from the wearable stream into a core VideoFrame and pushes it into a
 * producer channel. Every frame is copied out of its buffer, checked once against the packed I420
 * size when raw output is requested, and JPEG-encoded otherwise. Its timestamps are then forced to
 * increase strictly. The warn-once flag, the first-frame flag and the last timestamps live in Ref
 * holders passed in by the creator. That lets this state persist across emit calls and stay
 * visible to the creating code.
 */
package com.zennelor.glasses.meta

import android.util.Log
import com.zennelor.glasses.core.VideoFrame
import com.zennelor.glasses.core.VideoFrameConfig
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

class VideoFrameCollector(
    private val rawRequested: Boolean,
    private val rawLayoutWarned: Ref.BooleanRef,
    private val bridge: MetaHardwareBridge,
    private val first: Ref.BooleanRef,
    private val lastTsUs: Ref.LongRef,
    private val lastTsMs: Ref.LongRef,
    private val producerScope: ProducerScope<VideoFrame>,
    private val config: VideoFrameConfig
) : FlowCollector<com.meta.wearable.dat.camera.types.VideoFrame> {
    override suspend fun emit(frame: com.meta.wearable.dat.camera.types.VideoFrame) {
        val buffer: ByteBuffer = frame.buffer
        val bytes = ByteArray(buffer.remaining())
        // Reading from a duplicate leaves the source buffer's own position unchanged while copying
        // all remaining bytes.
        buffer.duplicate().get(bytes)

        // RAW_YUV is expected as packed I420: width*height Y + quarter
        // U + quarter V = w*h*3/2 bytes. Warn once if the size does not
        // match - frames are still delivered unchanged.
        if (rawRequested && !rawLayoutWarned.element) {
            // For example, 640x480 gives 640*480*3/2 = 460800 bytes.
            val expected = frame.width * frame.height * 3 / 2
            if (bytes.size != expected) {
                rawLayoutWarned.element = true
                Log.w(
                    "Zennelor",
                    "video_frames: RAW_YUV size mismatch - " +
                        "expected $expected bytes for ${frame.width}x${frame.height} " +
                        "packed I420, got ${bytes.size}. Frames are still delivered " +
                        "unchanged; the layout may not be packed I420."
                )
            }
        }

        // Raw mode keeps the packed planes as-is; JPEG mode converts and
        // drops frames whose conversion fails.
        val payload: ByteArray =
            if (rawRequested) {
                bytes
            } else {
                // A null result returns from emit before the first-frame log and timestamp update,
                // so a dropped frame leaves that state untouched.
                bridge.yuv420ToJpeg(
                    bytes,
                    frame.width,
                    frame.height
                ) ?: return
            }

        if (first.element) {
            first.element = false
            Log.i(
                "Zennelor",
                "video_frames: streaming ${frame.width}x${frame.height} " +
                    "(${if (rawRequested) "raw_yuv" else "jpeg"} ${payload.size}B)"
            )
        }

        // Force strictly increasing timestamps (µs first, then the ms
        // derived from it).
        val srcUs = frame.presentationTimeUs
        // For example, with the previous value at 5000, a source of 5000 or 4000 becomes 5001,
        // while 7000 passes through unchanged.
        val tsUs = if (srcUs > lastTsUs.element) srcUs else lastTsUs.element + 1
        lastTsUs.element = tsUs
        // Milliseconds are bumped separately. For example, tsUs 5001 gives 5, and if the last was
        // 5 this becomes 6, so tsMs can run ahead of tsUs/1000.
        val tsMs = (tsUs / 1000).let { if (it > lastTsMs.element) it else lastTsMs.element + 1 }
        lastTsMs.element = tsMs

        // trySend never suspends, and its result is not checked, so an undelivered frame is not
        // retried even though the timestamps have already advanced.
        producerScope.trySend(
            VideoFrame(
                timestampMs = tsMs,
                width = frame.width,
                height = frame.height,
                data = payload,
                format = config.format,
                // Strictly monotonic per stream.
                timestampUs = tsUs
            )
        )
    }
}
