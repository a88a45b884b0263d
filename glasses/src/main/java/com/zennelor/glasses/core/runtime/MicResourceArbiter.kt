package com.zennelor.glasses.core.runtime

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Single AudioRecord publisher; refcount consumers. */
class MicResourceArbiter(
    private val context: Context,
    private val sampleRate: Int = 16_000,
    private val scope: CoroutineScope,
) : MicInputSubscribing {
    fun interface BufferHandler {
        fun onBuffer(samples: ByteArray, sampleRate: Int, timestampMs: Long)
    }

    private val mutex = Mutex()

    private val consumers = ConcurrentHashMap<UUID, BufferHandler>()

    private var record: AudioRecord? = null

    private var readJob: Job? = null

    @SuppressLint("MissingPermission")
    override suspend fun acquireShared(handler: BufferHandler): MicLease? {
        // Returns null without registering the handler when permission is missing.
        if (!hasRecordPermission()) return null
        return mutex.withLock {
            val id = UUID.randomUUID()
            consumers[id] = handler
            ensureRecording()
            MicLease(id) { releaseLease(id) }
        }
    }

    private suspend fun releaseLease(id: UUID) {
        mutex.withLock {
            consumers.remove(id)
            // Last consumer gone: release the microphone.
            if (consumers.isEmpty()) {
                stopRecording()
            }
        }
    }

    private fun hasRecordPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    private fun ensureRecording() {
        if (record != null) return
        // Bytes in one BUF_MS read of 16-bit mono: 16000 * 2 * 20 / 1000 = 640.
        val bytesPerBuf = sampleRate * 2 * BUF_MS / 1000
        val bufSize = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // Hold at least four reads (2560 bytes at 16 kHz), or the platform minimum if larger.
        val recordBufSize = max(bufSize, bytesPerBuf * 4)
        val r = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            recordBufSize,
        )
        // record stays null on failure, so the next acquire retries; the lease is still returned.
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            r.release()
            return
        }
        record = r
        r.startRecording()
        readJob =
            scope.launch(Dispatchers.IO) {
                val buf = ByteArray(bytesPerBuf)
                var tsMs = 0L
                while (r.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    val read =
                        try {
                            r.read(buf, 0, buf.size)
                        } catch (_: Throwable) {
                            -1
                        }
                    if (read <= 0) break
                    // buf is reused by the next read, so every consumer of this pass gets one
                    // shared copy.
                    val slice = buf.copyOf(read)
                    // Snapshot so consumers may join or leave while buffers are dispatched. A
                    // consumer in it that joined after stopRecording cancelled this loop makes the
                    // check below see the cancel, so a read in flight never reaches the next recording.
                    val targets = consumers.values.toList()
                    if (!isActive) break
                    for (h in targets) {
                        h.onBuffer(slice, sampleRate, tsMs)
                    }
                    // Nominal time from zero per recording session, not wall clock.
                    tsMs += BUF_MS.toLong()
                }
                // Read failed while still active: drop this recording so the next acquire retries.
                if (isActive) {
                    mutex.withLock {
                        if (record === r) stopRecording()
                    }
                }
            }
    }

    private fun stopRecording() {
        // The cancel stops the loop from dispatching a read still in flight; stop() below ends the
        // reads through recordingState.
        readJob?.cancel()
        readJob = null
        runCatching { record?.stop(); record?.release() }
        record = null
    }

    companion object {
        const val BUF_MS = 20
    }
}
