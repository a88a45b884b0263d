/*
 * Turns H.264 chunks into raw NV21 or JPEG frames, working synchronously on the thread that calls
 * feed. The first codec-config chunk builds a MediaCodec, and later chunks are queued as input.
 * The output queue is polled right after each input, so a frame may surface during a later feed
 * call than the chunk that produced it. Codec errors are swallowed and show up as dropped chunks
 * or frames.
 */
package com.zennelor.glasses.htc

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Decodes an H.264 stream with [MediaCodec] and hands each decoded frame to
 * [onFrame] as NV21, or as JPEG when [wantJpeg] is set.
 *
 * The codec is created lazily from the first codec-config (SPS/PPS) buffer
 * passed to [feed]; [release] stops and frees it.
 */
internal class HtcH264Decoder(
    private val wantJpeg: Boolean,
    private val onFrame: (bytes: ByteArray, width: Int, height: Int, timestampUs: Long) -> Unit,
) {
    /**
     * Null until a codec-config chunk configures successfully, and null again after release; feed
     * uses it to choose between configuring and decoding.
     */
    private var codec: MediaCodec? = null
    private val outInfo = MediaCodec.BufferInfo()
    private var width = 0
    private var height = 0

    /**
     * Feed one H.264 chunk. Until a codec-config buffer has arrived the
     * decoder is unconfigured; the first such buffer configures it.
     */
    fun feed(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (info.size <= 0) return
        // Copy the chunk's bytes out of the caller's buffer without
        // touching its position or limit.
        val data = ByteArray(info.size)
        val src = buffer.duplicate()
        src.position(info.offset)
        src.limit(info.offset + info.size)
        src.get(data)
        val isCodecConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0

        val c = codec
        if (c == null) {
            // Only configure on a codec-config buffer; anything that
            // arrives before it is dropped.
            if (!isCodecConfig) {
                HtcLog.w("camera", "h264 frame before SPS/PPS — dropped (len=${data.size})")
                return
            }
            // The config bytes go into the format as csd-0 rather than being queued as input. If
            // configuration throws, codec stays null and the next config chunk tries again.
            configure(data)
            return
        }
        // Config chunks that arrive after setup are queued with the codec-config flag kept.
        drainInput(c, data, info.presentationTimeUs, isCodecConfig)
        drainOutput(c)
    }

    /** Releases the underlying [MediaCodec]. Safe to call twice. */
    fun release() {
        // Each step has its own try, so a failing stop still lets release run. Clearing codec
        // means a later feed waits for a fresh config chunk.
        try { codec?.stop() } catch (_: Throwable) {}
        try { codec?.release() } catch (_: Throwable) {}
        codec = null
    }

    // ---- internals ----

    private fun configure(csd: ByteArray) {
        // Nominal size; the decoded size is read from the output format.
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC, 1512, 2016,
        ).apply {
            setByteBuffer("csd-0", ByteBuffer.wrap(csd))
            setInteger(MediaFormat.KEY_COLOR_FORMAT,
                android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        }
        try {
            val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            c.configure(format, null, null, 0)
            c.start()
            codec = c
        } catch (t: Throwable) {
            HtcLog.w("camera", "h264_decoder_error=${t.javaClass.simpleName}:${t.message}")
            return
        }
        HtcLog.i("camera", "h264_decoder_ready jpeg=$wantJpeg")
    }

    private fun drainInput(c: MediaCodec, data: ByteArray, ptsUs: Long, isCodecConfig: Boolean) {
        // A timeout or thrown error yields a negative index, so the chunk is dropped without
        // retry.
        val idx = try { c.dequeueInputBuffer(DEQUEUE_TIMEOUT_US) } catch (_: Throwable) { -1 }
        if (idx < 0) return
        val input = try { c.getInputBuffer(idx) } catch (_: Throwable) { null } ?: return
        input.clear()
        input.put(data)
        val flags = if (isCodecConfig) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0
        try {
            c.queueInputBuffer(idx, 0, data.size, ptsUs, flags)
        } catch (_: Throwable) {}
    }

    private fun drainOutput(c: MediaCodec) {
        while (true) {
            // A timeout of 0 polls without blocking. A thrown error maps to -1, which ends the
            // loop just like an empty queue.
            val idx = try { c.dequeueOutputBuffer(outInfo, 0) } catch (_: Throwable) { -1 }
            if (idx < 0) {
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val fmt = try { c.outputFormat } catch (_: Throwable) { null }
                    if (fmt != null) {
                        // A missing key keeps the previous value. Frames are sized from each
                        // Image, so these fields only feed this log line.
                        width = try { fmt.getInteger(MediaFormat.KEY_WIDTH) } catch (_: Throwable) { width }
                        height = try { fmt.getInteger(MediaFormat.KEY_HEIGHT) } catch (_: Throwable) { height }
                        HtcLog.i("camera", "h264_format ${width}x$height")
                    }
                    continue
                }
                return
            }
            if (outInfo.size > 0) {
                // Zero-size buffers, and ones whose Image cannot be fetched, skip delivery but are
                // still released below.
                val image: Image? = try { c.getOutputImage(idx) } catch (_: Throwable) { null }
                if (image != null) {
                    val nv21 = toNv21(image)
                    val w = image.width
                    val h = image.height
                    try { image.close() } catch (_: Throwable) {}
                    if (nv21 != null) {
                        val out = if (wantJpeg) nv21ToJpeg(nv21, w, h) else nv21
                        if (out != null) {
                            // onFrame runs synchronously on the feed caller's thread, before this
                            // output buffer is released.
                            onFrame(out, w, h, outInfo.presentationTimeUs)
                        }
                    }
                }
            }
            // Every dequeued index is handed back; otherwise the codec runs out of output buffers
            // and stalls.
            try { c.releaseOutputBuffer(idx, /*render=*/false) } catch (_: Throwable) {}
        }
    }

    private companion object {
        /** Input buffer dequeue timeout, 10 ms. */
        const val DEQUEUE_TIMEOUT_US = 10_000L

        const val JPEG_QUALITY = 85

        /**
         * Walks a YUV_420_888 [Image] and re-packs it as a tightly-packed
         * NV21 byte array (Y plane, then V/U interleaved). Returns null if
         * the image isn't YUV_420_888 or a chroma sample lies outside its
         * plane buffer.
         */
        fun toNv21(image: Image): ByteArray? {
            if (image.format != ImageFormat.YUV_420_888 || image.planes.size < 3) return null
            // NV21 needs a full-size Y plane plus half as many chroma bytes. For 1512x2016 that is
            // 3,048,192 + 1,524,096 = 4,572,288 bytes.
            val out = ByteArray(image.width * image.height * 3 / 2)
            val yPlane = image.planes[0]
            val yBuf = yPlane.buffer
            var pos = 0
            // Copy Y row by row, skipping any rowStride padding.
            for (row in 0 until image.height) {
                // Row starts follow rowStride, not width. With a rowStride of 1536 and a width of
                // 1512, row 2 begins at byte 3072, and the 24 padding bytes at the end of each row
                // are skipped.
                yBuf.position(row * yPlane.rowStride)
                yBuf.get(out, pos, image.width)
                pos += image.width
            }
            // Interleave V then U into the UV plane — NV21 layout.
            val uPlane = image.planes[1]
            val vPlane = image.planes[2]
            val uBuf = uPlane.buffer
            val vBuf = vPlane.buffer
            // Chroma is subsampled by two in each direction, so a 1512x2016 frame has 756x1008 V/U
            // pairs.
            val chromaH = image.height / 2
            val chromaW = image.width / 2
            for (row in 0 until chromaH) {
                for (col in 0 until chromaW) {
                    val uIdx = row * uPlane.rowStride + col * uPlane.pixelStride
                    val vIdx = row * vPlane.rowStride + col * vPlane.pixelStride
                    if (vIdx >= vBuf.limit() || uIdx >= uBuf.limit()) return null
                    out[pos++] = vBuf.get(vIdx)
                    out[pos++] = uBuf.get(uIdx)
                }
            }
            return out
        }

        fun nv21ToJpeg(nv21: ByteArray, width: Int, height: Int): ByteArray? = try {
            val os = ByteArrayOutputStream()
            // Null strides tell YuvImage that rows are tightly packed, which is how toNv21 lays
            // them out.
            val yuv = YuvImage(nv21, ImageFormat.NV21, width, height, null)
            check(yuv.compressToJpeg(Rect(0, 0, width, height), JPEG_QUALITY, os))
            os.toByteArray()
        } catch (_: Throwable) { null }
    }
}
