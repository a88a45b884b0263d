/*
 * Records a camera stream into an MP4 file: raw I420 frames are encoded to H.264 with MediaCodec
 * and, when asked, a second AAC track is built from shared microphone PCM. run collects frames
 * into onFrame, which encodes and drains them into the muxer, while a 50 ms polling loop enforces
 * the optional time limit and gives up on audio that never yields a format. The muxer can only
 * start once every active track's format is known, so earlier encoded samples wait in bounded
 * pending lists and are flushed at start. Video work and all muxer access take the instance lock,
 * audio arrives through a concurrent queue, volatile flags and atomics, and finalize drains both
 * encoders, stops the muxer and returns a VideoClip whose uri is null when the file is not usable.
 */
package com.zennelor.glasses.meta

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log

import com.zennelor.glasses.core.CaptureError
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.VideoClip
import com.zennelor.glasses.core.VideoFormat
import com.zennelor.glasses.core.platformError
import com.zennelor.glasses.core.runtime.MicInputSubscribing
import com.zennelor.glasses.core.runtime.MicLease
import com.zennelor.glasses.core.runtime.MicResourceArbiter
import com.meta.wearable.dat.camera.Stream

import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One instance records one clip: firstPtsUs is never reset, so calling run again would find the
 * anchor already set and would not start a new encoder.
 */
class VideoCaptureSession(
    internal val streamSession: Stream,
    private val maxDurationSeconds: Int?,
    private val includeAudio: Boolean = false,
    private val micInput: MicInputSubscribing? = null,
    outputFile: File? = null,
) {
    /**
     * The default is a fresh temp-dir path with a random UUID name; a caller-supplied file is
     * written in place and is truncated by the muxer.
     */
    private val outputFile: File = outputFile ?: defaultOutputFile()

    /**
     * Both use -1 as "no frame yet"; the clip duration is last minus first, e.g. 1_000_000 and
     * 4_000_000 µs give 3000 ms.
     */
    private val firstPtsUs = AtomicLong(-1L)
    private val lastPtsUs = AtomicLong(-1L)
    /**
     * Set only at the first frame, which is also the size the encoder is configured with; later
     * frames of another size are not re-recorded.
     */
    private val frameWidth = AtomicLong(0)
    private val frameHeight = AtomicLong(0)
    // Wall-clock (System.nanoTime) taken at the first video frame, in the same instant as firstPtsUs;
    // anchors the audio timeline to the video PTS epoch. -1 until the first frame.
    private val wallAtFirstVideoNs = AtomicLong(-1L)

    // ── Video: raw I420 → H.264 → container track ──
    private var encoder: MediaCodec? = null
    /**
     * Created together with the encoder in startEncoder, so no output file is opened until the
     * first usable frame arrives.
     */
    private var muxer: MediaMuxer? = null
    private var trackIndex = -1
    /**
     * Decides whether a sample is written directly or held in a pending list; set only by
     * maybeStartMuxerLocked and cleared by releaseQuietly.
     */
    private var muxerStarted = false
    // Set true BEFORE stop()/release() so in-flight frames/drains can't write samples into a muxer
    // that is tearing down.
    private var muxerClosing = false
    /**
     * One of the three conditions finalize needs before it reports a uri.
     */
    private var wroteSample = false
    /**
     * Reused for every video dequeueOutputBuffer, so each sample's offset, size and flags must be
     * consumed before the next dequeue.
     */
    private val bufferInfo = MediaCodec.BufferInfo()
    /** The muxer-track MediaFormat the encoder emitted at INFO_OUTPUT_FORMAT_CHANGED. */
    private var videoFormatOut: MediaFormat? = null
    /**
     * Wall-clock ms when the video format arrived; maybeDropStuckAudio measures its wait from
     * here, and -1 means the clock has not started.
     */
    private var videoFormatReadyAtMs: Long = -1L

    // ── Audio: 16 kHz mono PCM → AAC-LC → 2nd track ──
    private var audioEncoder: MediaCodec? = null
    /**
     * Stays -1 if the muxer started video-only, which makes writeOrBufferAudio discard later audio
     * samples.
     */
    private var audioTrackIndex = -1
    private var audioFormatOut: MediaFormat? = null
    private var micLease: MicLease? = null
    /**
     * finalize joins this job for at most 2 s before cancelling it.
     */
    private var audioFeedJob: Job? = null
    private val audioBufferInfo = MediaCodec.BufferInfo()
    /** PCM pushed from the arbiter SHARED buffer-handler thread; drained by the IO feed loop. */
    private val pcmQueue = ConcurrentLinkedQueue<ByteArray>()
    /**
     * Once true, the mic handler stops enqueuing and the feed loop leaves as soon as the queue is
     * empty.
     */
    @Volatile private var audioStopping = false
    /**
     * True only while an AAC encoder and a mic lease both exist; it decides whether the muxer
     * waits for an audio format.
     */
    @Volatile private var audioActive = false
    /** Muxer-timeline μs of audio sample 0 (first captured sample). */
    private val audioAnchorUs = AtomicLong(-1L)
    /**
     * Count of 16-bit samples queued into the AAC encoder; touched only by the feed loop and the
     * source of every audio pts.
     */
    private var audioSamplesFed: Long = 0

    // ── Muxer pending-sample buffer: samples held until the muxer starts,
    //    at most PENDING_CAP per track ──
    private class Pending(val bytes: ByteArray, val ptsUs: Long, val flags: Int)
    /**
     * Both lists are read and changed only under the instance lock.
     */
    private val pendingVideo = ArrayList<Pending>()
    private val pendingAudio = ArrayList<Pending>()

    // Forensics: confirm samples actually reach the muxer (a thrown writeSampleData
    // is swallowed per sample, so count what was written and keep the first error).
    private var videoAppended = 0
    private var audioAppended = 0
    /**
     * Only the first message is kept and it is only logged; whether the clip is usable is decided
     * separately in finalize.
     */
    @Volatile private var firstWriteError: String? = null

    /**
     * Returns Ok both when the time limit runs out and when the caller cancels; only other
     * throwables produce Err.
     */
    suspend fun run(): ZennelorResult<VideoClip, CaptureError> {
        val start = System.currentTimeMillis()
        // Null means no limit, so the loop runs until cancellation; e.g. 10 becomes 10_000 ms.
        val maxDurationMs = maxDurationSeconds?.let { it * 1000L }
        try {
            coroutineScope {
                Log.i(TAG, "video: collecting videoStream (awaiting frames)")
                // Audio is armed before frames are collected; its feed job is launched into this
                // same scope.
                if (includeAudio) startAudio(this)
                val collectorJob = launch {
                    var seen = false
                    streamSession.videoStream.collect { videoFrame ->
                        if (!seen) { seen = true
                            Log.i(TAG, "video: first frame w=${videoFrame.width} h=${videoFrame.height} bufSize=${videoFrame.buffer.remaining()}")
                        }
                        onFrame(videoFrame.buffer, videoFrame.width, videoFrame.height, videoFrame.presentationTimeUs)
                    }
                }
                try {
                    // Each pass checks the limit, gives stuck audio a chance to be dropped, then
                    // sleeps 50 ms; a 5 s limit means about 100 passes.
                    while (maxDurationMs == null || (System.currentTimeMillis() - start) < maxDurationMs) {
                        maybeDropStuckAudio()
                        delay(POLL_INTERVAL_MS)
                    }
                } catch (e: CancellationException) {
                    // Cancellation ends the capture loop; the clip is finalized below.
                } finally {
                    // Stops the frame flow so no new onFrame calls start after the loop ends.
                    collectorJob.cancel()
                    // The audio feed, a child of this scope too, drains and ends so that the scope returns.
                    audioStopping = true
                }
            }
            // finalize suspends on the audio join and timeout, so it runs under NonCancellable to
            // get through even after a cancel.
            return withContext(NonCancellable) { ZennelorResult.Ok(finalize()) }
        } catch (e: CancellationException) {
            // Cancellation means STOP, not abort: finalize the mux so whatever IS written
            // is flushed as an MP4 (NonCancellable: must not inherit the cancelled state),
            // then report success with the clip.
            return withContext(NonCancellable) { ZennelorResult.Ok(finalize()) }
        } catch (e: Throwable) {
            // On a real failure the mic is released and the codecs and muxer are released without
            // muxer.stop, so no finalized file is reported.
            withContext(NonCancellable) { micLease?.release(); micLease = null }
            releaseQuietly()
            return ZennelorResult.Err(CaptureError.platformError(e))
        }
    }

    /**
     * Acquire a shared mic lease and drain its PCM into the AAC encoder.
     * DEGRADE: no mic source wired, encoder start failure or no lease → capture
     * SILENT (video keeps collecting); never fail the recording.
     */
    private suspend fun startAudio(scope: CoroutineScope) {
        // A null source means audio was requested but cannot be captured; the recording continues
        // silent.
        val source = micInput
        if (source == null) {
            Log.w(TAG, "video: audio requested but no mic source wired — capturing silent")
            return
        }
        // The encoder is started before the lease is taken, so a failed encoder never holds the
        // mic.
        if (!startAudioEncoder()) return
        // Runs on the arbiter's thread; chunks at any rate other than 16 kHz are ignored because
        // the encoder is configured for exactly that rate.
        val handler = MicResourceArbiter.BufferHandler { samples, sampleRate, _ ->
            // Only feed once the VIDEO encoder has anchored the session epoch, so the
            // first audio pts lands at/after video t=0 (no negative pre-roll).
            if (sampleRate == AUDIO_SAMPLE_RATE && firstPtsUs.get() >= 0 && !audioStopping) {
                if (audioAnchorUs.get() < 0) {
                    // Example: first video pts 2_000_000 µs and the first kept chunk arriving 300
                    // ms after that frame gives an anchor of 2_300_000 µs.
                    val elapsedUs = (System.nanoTime() - wallAtFirstVideoNs.get()) / 1000L
                    // compareAndSet lets only the first chunk set the anchor even if two callbacks
                    // race past the check above.
                    audioAnchorUs.compareAndSet(-1L, firstPtsUs.get() + elapsedUs)
                }
                pcmQueue.add(samples)
            }
        }
        // May return null, e.g. when the mic cannot be granted; that path releases the encoder and
        // records silent.
        val lease = source.acquireShared(handler)
        if (lease == null) {
            Log.w(TAG, "video: mic unavailable (permission/arbiter) — capturing silent")
            releaseAudioEncoder()
            return
        }
        micLease = lease
        // Set only after the lease exists, so the muxer never waits for an audio format that no
        // encoder can produce.
        audioActive = true
        Log.i(TAG, "video: AAC audio track armed (16 kHz mono @ 48 kbps)")
        // Runs on the IO dispatcher because each dequeue call can block for up to 10 ms.
        audioFeedJob = scope.launch(Dispatchers.IO) { audioFeedLoop() }
    }

    private fun startAudioEncoder(): Boolean {
        return try {
            // One channel; KEY_MAX_INPUT_SIZE allows PCM chunks of up to 16 KiB per input buffer.
            val fmt = MediaFormat.createAudioFormat(AUDIO_MIME, AUDIO_SAMPLE_RATE, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
            }
            // createEncoderByType throws when no AAC encoder exists; the catch turns that into a
            // silent recording.
            val ac = MediaCodec.createEncoderByType(AUDIO_MIME)
            ac.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            ac.start()
            audioEncoder = ac
            true
        } catch (e: Throwable) {
            Log.w(TAG, "video: AAC encoder start failed (${e.message}) — capturing silent")
            releaseAudioEncoder()
            false
        }
    }

    /** Drains [pcmQueue] → AAC input, pushes EOS on stop, and drains output until EOS. */
    private suspend fun audioFeedLoop() {
        val enc = audioEncoder ?: return
        try {
            while (true) {
                // peek does not block; an empty queue sleeps 5 ms unless stopping, which ends the
                // loop once everything queued has been fed.
                val chunk = pcmQueue.peek()
                if (chunk == null) {
                    if (audioStopping) break
                    kotlinx.coroutines.delay(5L); continue
                }
                val ii = enc.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                if (ii >= 0) {
                    val ib = enc.getInputBuffer(ii) ?: continue
                    ib.clear(); ib.put(chunk)
                    // Pts comes from the sample count, not arrival time, so jittery callbacks
                    // still give a continuous timeline: anchor 2_300_000 plus 32_000 samples adds
                    // 2_000_000 µs.
                    val pts = audioAnchorUs.get() + audioSamplesFed * 1_000_000L / AUDIO_SAMPLE_RATE
                    // Two bytes per sample, so a 640-byte chunk is 320 samples, 20 ms at 16 kHz.
                    audioSamplesFed += chunk.size / 2 // 16-bit mono
                    enc.queueInputBuffer(ii, 0, chunk.size, pts, 0)
                    pcmQueue.poll()
                }
                // Draining after every chunk hands output buffers back so the encoder keeps
                // accepting input.
                drainAudio(false)
            }
        } catch (e: CancellationException) {
            // expected at teardown
        } catch (e: Throwable) {
            // This return skips the EOS step below.
            noteWriteError("audio feed: ${e.message}"); return
        }
        // Flush + EOS (on clean stop and on cancellation; skipped after a feed error).
        try {
            val ii = enc.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
            // The EOS pts is the end of the fed audio; coerceAtLeast(0) covers a stop before any
            // chunk set the anchor.
            if (ii >= 0) enc.queueInputBuffer(ii, 0, 0, audioAnchorUs.get().coerceAtLeast(0) + audioSamplesFed * 1_000_000L / AUDIO_SAMPLE_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            // With true, drainAudio keeps polling through empty results until the EOS buffer comes
            // out.
            drainAudio(true)
        } catch (e: Throwable) { noteWriteError("audio EOS drain: ${e.message}") }
    }

    /** Pull encoded AAC out → muxer audio track (or pending buffer pre-start). */
    private fun drainAudio(endOfStream: Boolean) {
        val enc = audioEncoder ?: return
        while (true) {
            val idx = try {
                enc.dequeueOutputBuffer(audioBufferInfo, DEQUEUE_TIMEOUT_US)
            } catch (e: Throwable) { noteWriteError("audio drain: ${e.message}"); return }
            when (idx) {
                // A normal drain gives control back to the feed loop; an EOS drain keeps waiting
                // for the final buffer.
                MediaCodec.INFO_TRY_AGAIN_LATER -> { if (!endOfStream) return; continue }
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // Takes the lock because the video path may attempt the muxer start at the
                    // same time.
                    synchronized(this) {
                        audioFormatOut = enc.outputFormat
                        maybeStartMuxerLocked()
                    }
                }
                else -> if (idx >= 0) {
                    val out = enc.getOutputBuffer(idx)
                    // Codec-config buffers are skipped; the muxer gets that data from the output
                    // format passed to addTrack.
                    val configFlag = (audioBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    if (out != null && audioBufferInfo.size > 0 && !configFlag) {
                        // Narrows the codec's buffer to exactly this sample before it is written
                        // or copied.
                        out.position(audioBufferInfo.offset); out.limit(audioBufferInfo.offset + audioBufferInfo.size)
                        writeOrBufferAudio(out, audioBufferInfo)
                    }
                    // The buffer goes back to the codec whether or not its bytes were used.
                    enc.releaseOutputBuffer(idx, false)
                    if ((audioBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
                }
            }
        }
    }

    // ── Frame path: I420 → encoder → muxer ──
    @Synchronized
    fun onFrame(buffer: ByteBuffer, width: Int, height: Int, ptsUs: Long) {
        // Synchronized with the muxer lock, so frames never run during the muxer stop in finalize;
        // frames with fewer bytes than one luma plane are skipped.
        if (width <= 0 || height <= 0) return
        // duplicate keeps the caller's buffer position untouched while this copy is read.
        val dup = buffer.duplicate()
        val total = dup.remaining()
        // Checks only for a full Y plane; a full I420 frame is width*height*3/2, e.g. 640x480
        // needs 307_200 to pass and 460_800 in total.
        if (total < width * height) return
        // Snapshot the frame bytes out of the stream's buffer.
        val frame = ByteArray(total); dup.get(frame)

        if (firstPtsUs.get() < 0) {
            // Anchor wall-clock + PTS in the same instant.
            wallAtFirstVideoNs.set(System.nanoTime())
            firstPtsUs.set(ptsUs); frameWidth.set(width.toLong()); frameHeight.set(height.toLong())
            // If this fails the anchor is already set, so later frames never retry and stop at the
            // encoder null check below.
            if (!startEncoder(width, height)) return
        }
        // PTS must be strictly monotonic for MediaCodec.
        val pts = if (ptsUs <= lastPtsUs.get()) lastPtsUs.get() + 1 else ptsUs
        lastPtsUs.set(pts)

        val enc = encoder ?: return
        try {
            val ii = enc.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
            if (ii >= 0) {
                // With the flexible YUV420 color format the input slot is exposed as a YUV_420_888
                // Image whose plane layout is chosen by the codec.
                val img = enc.getInputImage(ii)
                if (img != null) {
                    fillFromYuv(img, frame, width, height)
                    // Queued size is a full I420 frame, e.g. 460_800 bytes for 640x480.
                    enc.queueInputBuffer(ii, 0, width * height * 3 / 2, pts, 0)
                } else {
                    // A zero-length buffer hands the input slot back to the codec while keeping
                    // the pts sequence.
                    enc.queueInputBuffer(ii, 0, 0, pts, 0)
                }
            }
            drain(false)
        } catch (e: Throwable) {
            // A failure loses only this frame; capture goes on with the next one.
            Log.w(TAG, "video: encode frame failed: ${e.message}")
        }
    }

    private fun startEncoder(width: Int, height: Int): Boolean {
        return try {
            // 4 Mbps at a nominal 30 fps with one keyframe per second.
            val fmt = MediaFormat.createVideoFormat(MIME, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL)
            }
            val c = MediaCodec.createEncoderByType(MIME)
            c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            c.start()
            encoder = c
            // MediaMuxer creates or truncates the file at this path as soon as it is constructed.
            muxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            Log.i(TAG, "video: H264 encoder started ${width}x$height")
            true
        } catch (e: Throwable) {
            Log.w(TAG, "video: encoder start failed: ${e.message}")
            // releaseQuietly also stops the AAC encoder and clears audioActive, so a video start
            // failure ends audio too.
            releaseQuietly(); false
        }
    }

    private fun drain(endOfStream: Boolean) {
        val enc = encoder ?: return
        var eosQueued = false
        if (endOfStream) {
            try { val ii = enc.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                // The video EOS marker reuses the last frame pts; coerceAtLeast(0) covers the case
                // of no frames.
                if (ii >= 0) { enc.queueInputBuffer(ii, 0, 0, lastPtsUs.get().coerceAtLeast(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM); eosQueued = true }
            } catch (_: Throwable) {}
        }
        while (true) {
            // A dequeue error ends this drain quietly; finalize still stops and releases the
            // muxer.
            val idx = try { enc.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US) } catch (_: Throwable) { return }
            when {
                idx == MediaCodec.INFO_TRY_AGAIN_LATER -> { if (!eosQueued) return else continue }
                // Records the format and its time under the lock because the audio drain may start
                // the muxer concurrently.
                idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> synchronized(this) {
                    videoFormatOut = enc.outputFormat
                    videoFormatReadyAtMs = System.currentTimeMillis()
                    maybeStartMuxerLocked()
                }
                idx >= 0 -> {
                    val out = enc.getOutputBuffer(idx)
                    if (out != null && bufferInfo.size > 0 && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        out.position(bufferInfo.offset); out.limit(bufferInfo.offset + bufferInfo.size)
                        // The write takes the lock because audio samples can be written from the
                        // IO coroutine at the same time.
                        synchronized(this) { writeOrBufferVideoLocked(out, bufferInfo) }
                    }
                    enc.releaseOutputBuffer(idx, false)
                    if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
                }
            }
        }
    }

    /**
     * Start the muxer once the VIDEO format is ready, plus the audio format when
     * audio is actually capturing. If audio has been dropped (see
     * [maybeDropStuckAudio]) the muxer starts VIDEO-ONLY; past that audio can no
     * longer join. Caller holds the lock.
     */
    private fun maybeStartMuxerLocked() {
        // Idempotent: both drains call it on every format change.
        if (muxerStarted) return
        val m = muxer ?: return
        val vf = videoFormatOut ?: return
        // Snapshot of audioActive; while audio is active without a format, the start waits.
        val audioCountdown = audioActive
        val af = audioFormatOut
        if (audioCountdown && af == null) return
        try {
            trackIndex = m.addTrack(vf)
            // The audio track is added only when audio is active and has a format, otherwise the
            // file is video-only.
            if (audioCountdown && af != null) audioTrackIndex = m.addTrack(af)
            m.start()
            muxerStarted = true
            // Flush held samples (each track independently).
            val info = MediaCodec.BufferInfo()
            // Held samples are written in arrival order, all video first, then all audio.
            for (p in pendingVideo) { info.set(0, p.bytes.size, p.ptsUs, p.flags); writeSampleLocked(trackIndex, ByteBuffer.wrap(p.bytes), info, true) }
            pendingVideo.clear()
            for (p in pendingAudio) { info.set(0, p.bytes.size, p.ptsUs, p.flags); writeSampleLocked(audioTrackIndex, ByteBuffer.wrap(p.bytes), info, false) }
            pendingAudio.clear()
        } catch (e: Throwable) {
            // A failed start leaves muxerStarted false, so samples keep going to the capped
            // pending lists.
            noteWriteError("muxer start: ${e.message}")
        }
    }

    /**
     * Audio never produced a format within [AUDIO_FORMAT_WAIT_MS] of the video
     * format being ready: stop the audio half, discard held audio samples and
     * start the muxer VIDEO-ONLY so the capture still finalizes.
     */
    private fun maybeDropStuckAudio() {
        // Unlocked quick exit, repeated under the lock before anything changes.
        if (!audioActive || muxerStarted) return
        synchronized(this) {
            if (muxerStarted || audioFormatOut != null) return
            val readyAt = videoFormatReadyAtMs
            if (readyAt <= 0) return // video format not ready yet — nothing to wait against
            // Example: video format ready at 10_000 ms and now 11_600 ms is 1_600 ms, more than
            // 1_500, so audio is dropped.
            if (System.currentTimeMillis() - readyAt <= AUDIO_FORMAT_WAIT_MS) return
            Log.w(TAG, "video: audio format never arrived within ${AUDIO_FORMAT_WAIT_MS}ms — dropping audio track, muxing video-only")
            audioActive = false
            audioStopping = true // halt the mic handler's feed and end audioFeedLoop
            pendingAudio.clear()
            maybeStartMuxerLocked()
        }
    }

    /**
     * Route an encoded VIDEO sample to the muxer — or hold it until the muxer
     * starts. Caller holds the lock.
     */
    private fun writeOrBufferVideoLocked(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Caller holds the lock, as drain does when it calls this.
        if (muxerStarted) writeSampleLocked(trackIndex, buf, info, true)
        else bufferPending(pendingVideo, buf, info)
    }

    /**
     * Same idea as [writeOrBufferVideoLocked] but for the AUDIO path, which is
     * drained on the IO feed coroutine concurrently with video; takes the lock itself.
     */
    private fun writeOrBufferAudio(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        synchronized(this) {
            // After a video-only start audioTrackIndex is -1, so audio samples are dropped here.
            if (muxerStarted) { if (audioTrackIndex >= 0) writeSampleLocked(audioTrackIndex, buf, info, false) }
            else bufferPending(pendingAudio, buf, info)
        }
    }

    /**
     * Copies the sample because the codec buffer is released right after; 512 video samples at 30
     * fps cover about 17 s.
     */
    private fun bufferPending(list: ArrayList<Pending>, buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        // BOUNDED pre-start hold: if one track's format lingers we must not hoard
        // samples without limit. Cap each list; past the cap drop the OLDEST.
        if (list.size >= PENDING_CAP) {
            // Removal then add keeps the list at exactly PENDING_CAP, so once full this logs on
            // every drop.
            if (list.size == PENDING_CAP) Log.w(TAG, "video: pre-start buffer cap hit — dropping oldest samples")
            list.removeAt(0)
        }
        // Reads info.size bytes from the buffer's current position, which the caller has set to
        // the sample offset.
        val bytes = ByteArray(info.size); buf.get(bytes)
        list.add(Pending(bytes, info.presentationTimeUs, info.flags))
    }

    private fun writeSampleLocked(track: Int, buf: ByteBuffer, info: MediaCodec.BufferInfo, video: Boolean) {
        // Once finalize marks the muxer closing, every late sample is ignored.
        if (muxerClosing) return
        try {
            muxer?.writeSampleData(track, buf, info)
            if (video) videoAppended++ else audioAppended++
            wroteSample = true
        } catch (e: Throwable) {
            // Swallow per-sample (one bad sample shouldn't nuke the clip) but record the FIRST
            // failure so the reason is visible in the finalize log.
            noteWriteError("${if (video) "video" else "audio"} append: ${e.message}")
        }
    }

    private fun noteWriteError(msg: String) {
        // Only the first failure is kept so later errors caused by it don't hide the cause.
        if (firstWriteError == null) {
            firstWriteError = msg
            Log.w(TAG, "video: FIRST write failure — $msg")
        }
    }

    /** Fill a YUV_420_888 Image from a contiguous I420 (planar) byte array. */
    private fun fillFromYuv(img: Image, yuv: ByteArray, width: Int, height: Int) {
        // I420 stores all Y, then all U, then all V; for 640x480 U starts at 307_200 and V at
        // 384_000.
        val uvW = width / 2; val uvH = height / 2
        copyPlane(img.planes[0], yuv, 0, width, height)
        copyPlane(img.planes[1], yuv, width * height, uvW, uvH)
        copyPlane(img.planes[2], yuv, width * height + uvW * uvH, uvW, uvH)
    }

    private fun copyPlane(plane: Image.Plane, yuv: ByteArray, srcOffset: Int, w: Int, h: Int) {
        val buf = plane.buffer; val rowStride = plane.rowStride; val pixStride = plane.pixelStride
        // Tightly packed destination planes take one bulk copy.
        if (pixStride == 1 && rowStride == w) { buf.put(yuv, srcOffset, w * h); return }
        var s = srcOffset
        // Otherwise each byte goes to row*rowStride + col*pixelStride, which also covers
        // interleaved chroma with pixel stride 2; the source is read in order.
        for (row in 0 until h) { var col = 0; val row0 = row * rowStride
            while (col < w) { buf.put(row0 + col * pixStride, yuv[s]); s++; col++ } }
    }

    /**
     * Order matters: audio is flushed first, then video is ended, then the muxer is stopped, then
     * everything is released.
     */
    private suspend fun finalize(): VideoClip {
        // Drain audio first: stop feeding, flush + EOS the AAC encoder, drain to the
        // muxer audio track (the feed job completes after its EOS drain).
        audioStopping = true
        // Releasing the lease stops further mic callbacks into the queue.
        micLease?.release(); micLease = null
        audioFeedJob?.let { job ->
            // Bounded drain: if the audio feed/EOS can't flush within 2 s, cancel it
            // and finalize without the audio tail rather than hang.
            val done = withTimeoutOrNull(2_000L) { job.join() } != null
            if (!done) { job.cancel(); Log.w(TAG, "video: audio drain timed out — finalizing without full audio tail") }
        }
        audioFeedJob = null
        // Sends video EOS and drains until the codec's end-of-stream buffer, so the last frames
        // reach the muxer.
        try { drain(true) } catch (e: Throwable) { Log.w(TAG, "video: final drain: ${e.message}") }
        // Mark the muxer closing under the lock so a late onFrame or audio drain
        // can't write samples while it stops.
        synchronized(this) {
            muxerClosing = true
            // stop() finalizes the MP4 index (moov) — required or the file is unplayable.
            try { if (muxerStarted) muxer?.stop() } catch (e: Throwable) { noteWriteError("muxer stop: ${e.message}") }
        }
        // Runs after stop so the codecs and muxer are released only once the index is written.
        releaseQuietly()

        // Duration comes only from video pts and is never negative, 0 when no frame arrived.
        val durUs = (lastPtsUs.get() - firstPtsUs.get()).coerceAtLeast(0)
        // Container sanity: a structure failure is recorded as a write error and
        // makes the clip unusable.
        val structure = Mp4Structure.check(outputFile)
        if (!structure.ok) noteWriteError("container: ${structure.reason}")
        // Usable needs at least one written sample, a non-empty file and a passing structure
        // check.
        val usable = wroteSample && outputFile.length() > 0 && structure.ok
        val firstErrTag = firstWriteError?.let { " firstError=\"$it\"" } ?: ""
        Log.i(TAG, "video: finalized ${if (usable) "OK" else "EMPTY"} ${outputFile.length()}B dur=${durUs / 1000}ms videoSamples=$videoAppended audioSamples=$audioAppended$firstErrTag")
        // Positional fields: uri, duration in ms, format, then the first frame's width and height.
        return VideoClip(
            // null uri when the clip is not usable
            if (usable) outputFile.toURI().toString() else null,
            durUs / 1000,
            VideoFormat.MP4_H264,
            frameWidth.get().toInt(),
            frameHeight.get().toInt(),
        )
    }

    @Synchronized
    private fun releaseQuietly() {
        // Each step is wrapped separately so one failing call doesn't skip the rest.
        try { encoder?.stop() } catch (_: Throwable) {}
        try { encoder?.release() } catch (_: Throwable) {}
        releaseAudioEncoder()
        try { muxer?.release() } catch (_: Throwable) {}
        encoder = null; muxer = null; muxerStarted = false
    }

    /**
     * Clearing audioActive here means the muxer no longer waits for an audio format.
     */
    private fun releaseAudioEncoder() {
        try { audioEncoder?.stop() } catch (_: Throwable) {}
        try { audioEncoder?.release() } catch (_: Throwable) {}
        audioEncoder = null
        audioActive = false
    }

    private fun defaultOutputFile(): File {
        // Falls back to the working directory when the tmpdir property is missing.
        val dir = System.getProperty("java.io.tmpdir") ?: "."
        return File(dir, "zennelor-video-${UUID.randomUUID()}.mp4")
    }

    companion object {
        private const val TAG = "Zennelor"
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val FRAME_RATE = 30
        // GOP = 1 s.
        private const val IFRAME_INTERVAL = 1
        /**
         * Every dequeue waits at most 10 ms, which bounds how long a frame or audio chunk can
         * block.
         */
        private const val DEQUEUE_TIMEOUT_US = 10_000L
        // AAC-LC 16 kHz mono @ 48 kbps.
        private const val AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC
        private const val AUDIO_SAMPLE_RATE = 16_000
        private const val AUDIO_BIT_RATE = 48_000
        /**
         * Also sets how quickly the time limit and the stuck-audio check are noticed.
         */
        private const val POLL_INTERVAL_MS = 50L
        // If audio produces no output format this long after video is ready, stop
        // muxing audio and finalize video-only. Only applies PRE-start; once
        // audioFormatOut is set the normal drain path calls maybeStartMuxerLocked.
        private const val AUDIO_FORMAT_WAIT_MS = 1_500L
        // Pre-start buffer bound per track until the muxer starts.
        private const val PENDING_CAP = 512
    }
}
