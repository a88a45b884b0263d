// Stand-in for the HTC VIVE Glass SDK (not served): the encoded buffers of a video or audio stream.
// Own code written from the callers' decoders and muxer, not HTC's.
package com.htc.viveglass.sdk

import android.media.MediaCodec
import com.htc.viveglass.sdk.client.StreamingBufferCallback
import com.htc.viveglass.sdk.client.StreamingEventCallback
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * One running stream, paced in real time on its own thread. Video is H.264 Annex-B: first a
 * BUFFER_FLAG_CODEC_CONFIG buffer holding the SPS and PPS (each after a start code) for the
 * format's frame size, then one slice per frame (an IDR key frame each second), each slice
 * bitrate/8/fps bytes. Audio is AAC-LC access units of 1024 samples: raw after a
 * BUFFER_FLAG_CODEC_CONFIG AudioSpecificConfig, or, with [adts], each behind its ADTS header.
 * Payload bytes are computed from the frame counter. [stop] ends the thread, which then reports
 * [StreamingEvent.STOPPED].
 */
internal class MediaStream(
    val video: VideoStreamingFormat?,
    private val videoCallback: StreamingBufferCallback?,
    val audio: AudioStreamingFormat?,
    private val audioCallback: StreamingBufferCallback?,
    private val adts: Boolean,
    val eventCallback: StreamingEventCallback,
) {
    @Volatile private var running = true
    private val rateIndex = audio?.let { SAMPLE_RATES.indexOf(it.sampleRate) } ?: 0

    init {
        require(rateIndex >= 0) { "unsupported AAC sample rate ${audio?.sampleRate}" }
    }

    fun start() {
        Thread(::run, "viveglass-stream").apply { isDaemon = true }.start()
    }

    fun stop() {
        running = false
    }

    private fun run() {
        val startNs = System.nanoTime()
        if (video != null) emit(videoCallback, sps(video) + pps(), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        if (audio != null && !adts) emit(audioCallback, audioSpecificConfig(audio), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        var frame = 0L
        var unit = 0L
        while (running) {
            val videoUs = if (video != null) frame * 1_000_000L / video.frameRate.fps else Long.MAX_VALUE
            val audioUs = if (audio != null) unit * AAC_FRAME_SAMPLES * 1_000_000L / audio.sampleRate else Long.MAX_VALUE
            val dueUs = minOf(videoUs, audioUs)
            val waitMs = (dueUs - (System.nanoTime() - startNs) / 1000) / 1000
            if (waitMs > 0) Thread.sleep(waitMs)
            if (!running) break
            if (video != null && videoUs == dueUs) {
                val key = frame % video.frameRate.fps == 0L
                val size = maxOf(MIN_PAYLOAD, video.bitrate / 8 / video.frameRate.fps)
                val nal = byteArrayOf(0, 0, 0, 1, if (key) NAL_IDR else NAL_SLICE) + payload(frame, size)
                emit(videoCallback, nal, videoUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                frame++
            } else if (audio != null) {
                val size = maxOf(MIN_PAYLOAD, (audio.bitrate / 8L * AAC_FRAME_SAMPLES / audio.sampleRate).toInt())
                val au = payload(unit, size)
                emit(audioCallback, if (adts) adtsHeader(audio, au.size) + au else au, audioUs, 0)
                unit++
            }
        }
        eventCallback.onEvent(StreamingEvent.STOPPED)
    }

    private fun emit(callback: StreamingBufferCallback?, bytes: ByteArray, ptsUs: Long, flags: Int) {
        val info = MediaCodec.BufferInfo().apply { set(0, bytes.size, ptsUs, flags) }
        callback?.onBuffer(ByteBuffer.wrap(bytes), info)
    }

    /** Bytes 1..255 from the counter, so no start code can appear inside a payload. */
    private fun payload(counter: Long, size: Int) = ByteArray(size) { i -> (1 + (counter * 31 + i) % 255).toByte() }

    /** ASC: object type 2 (AAC-LC), the sample-rate index, the channel count. */
    private fun audioSpecificConfig(a: AudioStreamingFormat) = byteArrayOf(
        ((2 shl 3) or (rateIndex shr 1)).toByte(),
        (((rateIndex and 1) shl 7) or (a.channel.count shl 3)).toByte(),
    )

    /** 7-byte ADTS header (no CRC) for an access unit of [auSize] bytes. */
    private fun adtsHeader(a: AudioStreamingFormat, auSize: Int): ByteArray {
        val len = auSize + 7
        val ch = a.channel.count
        return byteArrayOf(
            0xFF.toByte(), 0xF1.toByte(),
            ((1 shl 6) or (rateIndex shl 2) or (ch shr 2)).toByte(),
            (((ch and 3) shl 6) or (len shr 11)).toByte(),
            ((len shr 3) and 0xFF).toByte(),
            (((len and 7) shl 5) or 0x1F).toByte(),
            0xFC.toByte(),
        )
    }

    /** Baseline SPS for the frame size: whole macroblocks, cropped back to the exact size. */
    private fun sps(v: VideoStreamingFormat): ByteArray {
        val mbW = (v.quality.width + 15) / 16
        val mbH = (v.quality.height + 15) / 16
        return BitWriter().apply {
            bits(66, 8); bits(0xC0, 8); bits(40, 8) // profile baseline, constraint set 0/1, level 4.0
            ue(0); ue(0); ue(2); ue(1); bits(0, 1) // sps id, log2_max_frame_num-4, poc type 2, 1 ref, no gaps
            ue(mbW - 1); ue(mbH - 1); bits(1, 1); bits(1, 1) // size, frame_mbs_only, direct_8x8
            val cropRight = (mbW * 16 - v.quality.width) / 2
            val cropBottom = (mbH * 16 - v.quality.height) / 2
            if (cropRight > 0 || cropBottom > 0) {
                bits(1, 1); ue(0); ue(cropRight); ue(0); ue(cropBottom)
            } else {
                bits(0, 1)
            }
            bits(0, 1) // no VUI
        }.nal(0x67)
    }

    private fun pps(): ByteArray = BitWriter().apply {
        ue(0); ue(0); bits(0, 1); bits(0, 1); ue(0) // pps id, sps id, CAVLC, no field order, 1 slice group
        ue(0); ue(0); bits(0, 1); bits(0, 2) // ref idx l0/l1, no weighted prediction
        se(0); se(0); se(0) // qp, qs, chroma qp offset
        bits(1, 1); bits(0, 1); bits(0, 1) // deblocking control, no constrained intra, no redundant pic count
    }.nal(0x68)

    /** MSB-first bit writer with exp-Golomb codes; [nal] closes the RBSP behind a start code. */
    private class BitWriter {
        private val out = ByteArrayOutputStream()
        private var acc = 0
        private var n = 0

        fun bits(value: Int, count: Int) {
            for (i in count - 1 downTo 0) {
                acc = (acc shl 1) or ((value shr i) and 1)
                if (++n == 8) { out.write(acc); acc = 0; n = 0 }
            }
        }

        fun ue(value: Int) {
            val v = value + 1
            val len = 32 - Integer.numberOfLeadingZeros(v)
            bits(0, len - 1)
            bits(v, len)
        }

        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)

        fun nal(header: Int): ByteArray {
            bits(1, 1)
            while (n != 0) bits(0, 1)
            return byteArrayOf(0, 0, 0, 1, header.toByte()) + out.toByteArray()
        }
    }

    private companion object {
        const val AAC_FRAME_SAMPLES = 1024
        const val MIN_PAYLOAD = 16
        const val NAL_IDR: Byte = 0x65
        const val NAL_SLICE: Byte = 0x41
        val SAMPLE_RATES = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    }
}
