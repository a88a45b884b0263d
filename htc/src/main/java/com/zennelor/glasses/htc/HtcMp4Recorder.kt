/*
 * Codec callbacks feed onVideo and onAudio: config buffers become stored MediaFormats and trigger
 * maybeStart, while other buffers go to write, which drops them until the muxer has started. Every
 * public method is synchronized, so video and audio threads share the muxer, track indices and
 * timing fields under one lock. Call stop after the last sample; it clears the muxer and the
 * started flag, so later samples are ignored. durationMs reports the span from the first written
 * presentation time to the largest one.
 */
package com.zennelor.glasses.htc

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Muxes encoded AVC + AAC sample streams into an MP4 file. Config buffers
 * (sample flag BUFFER_FLAG_CODEC_CONFIG) supply SPS/PPS and the AAC
 * AudioSpecificConfig; tracks are added and the muxer started lazily once the
 * video format is known (waiting briefly for audio), then samples are written verbatim.
 */
internal class HtcMp4Recorder(private val outputFile: File, private val expectAudio: Boolean) {
  private var muxer: MediaMuxer? = null
  private var videoTrack: Int = -1
  private var audioTrack: Int = -1
  private var started: Boolean = false
  /**
   * -1 means no sample has been written yet, which makes durationMs return 0.
   */
  private var firstSampleUs: Long = -1L
  private var lastSampleUs: Long = 0L
  /**
   * 0 means the audio wait clock has not started; it is set on the first maybeStart call that has
   * a video format.
   */
  private var pendingSince: Long = 0L
  private var videoFormat: MediaFormat? = null
  private var audioFormat: MediaFormat? = null

  @Synchronized
  fun onVideo(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
      // The config bytes are copied out, so the stored format does not depend on the caller's
      // buffer after this returns.
      videoFormat = avcFormat(copyOf(buffer, info))
      maybeStart()
      return
    }
    // Frames that arrive before the muxer starts are dropped, because write returns while started
    // is false.
    if (!started) maybeStart()
    write(videoTrack, buffer, info)
  }

  @Synchronized
  fun onAudio(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
      audioFormat = aacFormat(copyOf(buffer, info))
      maybeStart()
      return
    }
    write(audioTrack, buffer, info)
  }

  /** Captured media duration so far, in ms. */
  @Synchronized fun durationMs(): Long = if (firstSampleUs < 0L) 0L else (lastSampleUs - firstSampleUs) / 1000

  @Synchronized
  fun stop(): Boolean {
    // Returns false when no muxer was ever created, for example when no video config arrived.
    val m = muxer ?: return false
    val ok = started
    // stop runs only on a started muxer, and any exception it throws is swallowed, so release
    // still runs.
    runCatching { if (started) m.stop() }
    runCatching { m.release() }
    muxer = null
    started = false
    // Success needs a started muxer and a non-empty output file.
    return ok && outputFile.exists() && outputFile.length() > 0
  }

  private fun write(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    val m = muxer
    if (!started || m == null || track < 0 || info.size <= 0) return
    if (firstSampleUs < 0) firstSampleUs = info.presentationTimeUs
    // maxOf keeps the end time from moving backwards when samples arrive out of order: after video
    // at 100000 us and then audio at 90000 us, the value stays 100000. firstSampleUs is simply the
    // first written sample, not the minimum.
    lastSampleUs = maxOf(lastSampleUs, info.presentationTimeUs)
    // A duplicate narrows position and limit to the sample without changing the caller's buffer.
    val dup = buffer.duplicate()
    dup.position(info.offset)
    dup.limit(info.offset + info.size)
    runCatching { m.writeSampleData(track, dup, info) }
      .onFailure { HtcLog.w("camera", "mux_write_error=${it.javaClass.simpleName}:${it.message}") }
  }

  private fun maybeStart() {
    if (started) return
    val v = videoFormat ?: return
    if (pendingSince == 0L) pendingSince = System.currentTimeMillis()
    // Wait briefly for audio's config so it isn't dropped when it lands a beat after video.
    val audioReady = audioFormat != null
    // Example: video config arrives at t=0 and there is no audio; a later config call or video
    // frame at t=1600 ms exceeds 1500 and starts without audio. The wait is checked when a config
    // buffer or a video frame arrives, because those paths call maybeStart.
    val waitedOut = System.currentTimeMillis() - pendingSince > AUDIO_WAIT_MS
    if (expectAudio && !audioReady && !waitedOut) return
    val m = runCatching { MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) }
      .getOrElse { HtcLog.w("camera", "mux_create_error=${it.javaClass.simpleName}:${it.message}"); return }
    videoTrack = runCatching { m.addTrack(v) }.getOrDefault(-1)
    // If adding audio fails, audioTrack stays -1 and write drops every audio sample.
    audioFormat?.let { af -> audioTrack = runCatching { m.addTrack(af) }.getOrDefault(-1) }
    // Without a video track the muxer is released and started stays false, so the next config
    // buffer tries again.
    if (videoTrack < 0) {
      runCatching { m.release() }
      return
    }
    runCatching { m.start() }
      .onSuccess {
        // The muxer is published only after start succeeds, so write never sees a muxer that has
        // not started.
        muxer = m
        started = true
        HtcLog.i("camera", "mux_started audio=${audioTrack >= 0}")
      }
      .onFailure {
        HtcLog.w("camera", "mux_start_error=${it.javaClass.simpleName}:${it.message}")
        runCatching { m.release() }
      }
  }

  private companion object {
    const val AUDIO_WAIT_MS = 1_500L

    fun copyOf(buffer: ByteBuffer, info: MediaCodec.BufferInfo): ByteArray {
      val out = ByteArray(info.size)
      val dup = buffer.duplicate()
      dup.position(info.offset)
      dup.limit(info.offset + info.size)
      dup.get(out)
      return out
    }

    fun avcFormat(csd: ByteArray): MediaFormat {
      // Width and height are fixed here rather than read from the SPS.
      val f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1512, 2016)
      val split = secondStartCode(csd)
      // For a buffer like 00 00 00 01 67… 00 00 00 01 68…, split is the index of the second start
      // code: csd-0 gets the SPS before it and csd-1 gets the PPS from it onward.
      if (split > 0) {
        f.setByteBuffer("csd-0", ByteBuffer.wrap(csd, 0, split))
        f.setByteBuffer("csd-1", ByteBuffer.wrap(csd, split, csd.size - split))
      } else {
        f.setByteBuffer("csd-0", ByteBuffer.wrap(csd))
      }
      return f
    }

    fun aacFormat(asc: ByteArray): MediaFormat {
      val parsed = HtcAacDecoder.parseAscForMux(asc)
      val f = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_AAC,
        parsed?.first ?: 16000,
        parsed?.second ?: 1,
      )
      f.setByteBuffer("csd-0", ByteBuffer.wrap(asc))
      return f
    }

    /** Index of the inner Annex-B start code (for splitting SPS from PPS), or -1. */
    fun secondStartCode(b: ByteArray): Int {
      // The scan starts at 3 to skip the start code at offset 0, and the bound keeps i+3 within
      // the array.
      var i = 3
      while (i < b.size - 3) {
        if (b[i] == 0.toByte() && b[i + 1] == 0.toByte() && b[i + 2] == 0.toByte() && b[i + 3] == 1.toByte()) return i
        if (b[i] == 0.toByte() && b[i + 1] == 0.toByte() && b[i + 2] == 1.toByte()) return i
        i++
      }
      // With a single start code, avcFormat puts the whole buffer into csd-0.
      return -1
    }
  }
}
