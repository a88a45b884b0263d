/*
 * Turns delivered AAC samples into PCM through a MediaCodec decoder and hands each decoded chunk
 * to onPcm with the current rate, channel count and timestamp. feed copies each sample out of the
 * caller's buffer. A CODEC_CONFIG sample is treated as an AudioSpecificConfig that rebuilds the
 * decoder. Otherwise, when no decoder exists yet, a config is derived from the frame's ADTS
 * header. Each data frame is queued with any ADTS header removed, and all ready output is drained
 * in the same call. release frees the codec, and configure calls it before building a replacement.
 */
package com.zennelor.glasses.htc

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/**
 * Feeds AAC audio samples into [MediaCodec] to produce PCM.
 *
 * Both ADTS and raw access units are handled.
 */
internal class HtcAacDecoder(
    private val onPcm: (pcm: ByteArray, sampleRate: Int, channels: Int, ptsUs: Long) -> Unit,
) {
    /**
     * Null until a config has been parsed and the codec started; while it is null, data frames
     * without an ADTS header are dropped.
     */
    private var codec: MediaCodec? = null
    /**
     * These two are set from the parsed config, then overwritten whenever the codec reports a new
     * output format; they are the values passed to onPcm.
     */
    private var sampleRate = 0
    private var channelCount = 0
    /**
     * Reused for every dequeueOutputBuffer call, so its fields hold only the latest dequeued
     * buffer.
     */
    private val outInfo = MediaCodec.BufferInfo()

    val isConfigured: Boolean get() = codec != null

    /**
     * Feed one delivered AAC sample. A sample flagged [MediaCodec.BUFFER_FLAG_CODEC_CONFIG]
     * configures the decoder; a data sample decodes once configured.
     */
    fun feed(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (info.size <= 0) return
        val bytes = ByteArray(info.size)
        // duplicate lets position and limit move without touching the caller's buffer, and the
        // copy keeps the bytes valid after feed returns.
        buffer.duplicate().apply {
            position(info.offset)
            limit(info.offset + info.size)
            get(bytes)
        }
        // A config sample is never decoded as audio; it only rebuilds the codec.
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            configure(bytes)
            return
        }
        if (codec == null) {
            val asc = ascFromAdts(bytes)
            if (asc == null) {
                // No config yet and no ADTS header to derive one from: drop the frame.
                HtcLog.w("audio", "aac frame before config — dropped (len=${bytes.size})")
                return
            }
            configure(asc)
        }
        // configure can fail and leave codec null, in which case this frame is dropped.
        val c = codec ?: return
        drainInput(c, bytes, info.presentationTimeUs)
        drainOutput(c)
    }

    fun release() {
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
    }

    // ---- config -------------------------------------------------------

    private fun configure(asc: ByteArray) {
        val parsed = parseAsc(asc)
        if (parsed == null) {
            HtcLog.w("audio", "unparseable AAC config (len=${asc.size})")
            return
        }
        // Runs only after a successful parse, so an unparseable config leaves the current codec
        // running; from here the old codec is gone, and a failed build leaves codec null.
        release()
        sampleRate = parsed.first
        channelCount = parsed.second
        runCatching {
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount
            ).apply { setByteBuffer("csd-0", ByteBuffer.wrap(asc)) }
            val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            c.configure(format, null, null, 0)
            c.start()
            c
        }.onSuccess {
            codec = it
            HtcLog.i("audio", "aac_decoder_ready rate=$sampleRate channels=$channelCount")
        }.onFailure { HtcLog.w("audio", "aac_decoder_error=${it.javaClass.simpleName}:${it.message}") }
    }

    // ---- decode -------------------------------------------------------

    private fun drainInput(c: MediaCodec, frame: ByteArray, ptsUs: Long) {
        // Waits at most DEQUEUE_TIMEOUT_US (10 ms); if no input slot frees up or the codec throws,
        // the frame is dropped, not retried.
        val index = runCatching { c.dequeueInputBuffer(DEQUEUE_TIMEOUT_US) }.getOrDefault(-1)
        if (index < 0) return
        val input = runCatching { c.getInputBuffer(index) }.getOrNull() ?: return
        input.clear()
        // Strip an optional ADTS header — MediaCodec's AAC decoder wants raw access units.
        val headerLen = adtsHeaderLength(frame)
        // For a 200-byte frame with a 7-byte ADTS header, 193 bytes are copied from offset 7; a
        // raw access unit has headerLen 0 and is copied whole.
        input.put(frame, headerLen, frame.size - headerLen)
        runCatching { c.queueInputBuffer(index, 0, frame.size - headerLen, ptsUs, 0) }
    }

    private fun drainOutput(c: MediaCodec) {
        while (true) {
            // A timeout of 0 makes each dequeue a non-blocking poll; the loop emits every ready
            // buffer and stops at the first negative index other than a format change.
            val index = runCatching { c.dequeueOutputBuffer(outInfo, 0) }.getOrDefault(-1)
            if (index < 0) {
                when (index) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val f = runCatching { c.outputFormat }.getOrNull()
                        if (f != null) {
                            // A key that is missing or throws keeps the previous value.
                            sampleRate = runCatching { f.getInteger(MediaFormat.KEY_SAMPLE_RATE) }
                                .getOrDefault(sampleRate)
                            channelCount = runCatching { f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) }
                                .getOrDefault(channelCount)
                        }
                        continue
                    }
                    else -> return // TRY_AGAIN_LATER / no more output
                }
            }
            val out = runCatching { c.getOutputBuffer(index) }.getOrNull()
            if (out != null && outInfo.size > 0) {
                val pcm = ByteArray(outInfo.size)
                out.position(outInfo.offset)
                out.limit(outInfo.offset + outInfo.size)
                out.get(pcm)
                onPcm(pcm, sampleRate, channelCount, outInfo.presentationTimeUs)
            }
            // Reached for every dequeued index, even an empty or unreadable one, so the output
            // slot goes back to the codec without rendering.
            runCatching { c.releaseOutputBuffer(index, false) }
        }
    }

    companion object {
        const val DEQUEUE_TIMEOUT_US = 10_000L

        /** Parse a 2+ byte AudioSpecificConfig → (sampleRate, channels); null if unparseable. */
        fun parseAscForMux(asc: ByteArray): Pair<Int, Int>? = parseAsc(asc)

        /**
         * Indexed by the 4-bit sampling-frequency index; indices 13 to 15 fall outside this table,
         * so the parsers return null for them.
         */
        val SAMPLE_RATES = intArrayOf(
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350,
        )

        // AudioSpecificConfig: [objectType:5][sampleRateIndex:4][channelConfig:4]...
        fun parseAsc(asc: ByteArray): Pair<Int, Int>? {
            // Example: bytes 0x12 0x10 give object type 2, sfIndex ((0x12 and 7) shl 1) or (0x10
            // shr 7) = 4, which is 44100, and channels (0x10 shr 3) and 0x0F = 2, so the result is
            // 44100 to 2. A channel config of 0 gives null.
            if (asc.size < 2) return null
            val b0 = asc[0].toInt() and 0xFF
            val b1 = asc[1].toInt() and 0xFF
            val sfIndex = ((b0 and 0x07) shl 1) or (b1 shr 7)
            val channels = (b1 shr 3) and 0x0F
            if (sfIndex !in SAMPLE_RATES.indices || channels <= 0) return null
            return SAMPLE_RATES[sfIndex] to channels
        }

        /**
         * Requires the 7-byte fixed header length and a 12-bit all-ones syncword across byte 0 and
         * the top half of byte 1.
         */
        fun looksLikeAdts(payload: ByteArray): Boolean =
            payload.size >= 7 &&
                (payload[0].toInt() and 0xFF) == 0xFF &&
                (payload[1].toInt() and 0xF0) == 0xF0

        fun adtsHeaderLength(payload: ByteArray): Int {
            if (!looksLikeAdts(payload)) return 0
            // A clear protection_absent bit means a 2-byte CRC follows the 7-byte header, hence 9.
            val protectionAbsent = payload[1].toInt() and 0x01
            return if (protectionAbsent == 0) 9 else 7
        }

        /** Build a 2-byte AudioSpecificConfig from an ADTS header, or null if absent/invalid. */
        fun ascFromAdts(payload: ByteArray): ByteArray? {
            if (!looksLikeAdts(payload)) return null
            // The ADTS profile field stores the object type minus 1. Example: with bytes 2 and 3
            // equal to 0x50 and 0x80, this gives profile 2, sfIndex 4 and channels 2. Those pack
            // to b0 = (2 shl 3) or (4 shr 1) = 0x12 and b1 = (0 shl 7) or (2 shl 3) = 0x10, the
            // config parseAsc reads as 44100 Hz stereo.
            val profile = ((payload[2].toInt() and 0xC0) shr 6) + 1                  // AOT
            val sfIndex = (payload[2].toInt() and 0x3C) shr 2
            // The 3-bit channel config is split between the last bit of byte 2 and the top two
            // bits of byte 3.
            val channels = ((payload[2].toInt() and 0x01) shl 2) or ((payload[3].toInt() and 0xC0) shr 6)
            if (sfIndex !in SAMPLE_RATES.indices || channels <= 0) return null
            val b0 = ((profile and 0x1F) shl 3) or ((sfIndex and 0x0E) shr 1)
            val b1 = ((sfIndex and 0x01) shl 7) or ((channels and 0x0F) shl 3)
            return byteArrayOf(b0.toByte(), b1.toByte())
        }
    }
}
