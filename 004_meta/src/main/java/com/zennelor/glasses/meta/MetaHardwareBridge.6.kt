/*
 * Arms a camera stream on a wearable device session and keeps it at STREAMING for callers of this
 * HardwareBridge. ensureStreamArmed waits out any pending close job, refuses while the stream or
 * session is paused, then either reuses a live stream or adds a new one through the device
 * session, and finally waits for STREAMING. deviceSession and streamSession are shared state read
 * and written under stateMutex. armedStreamInfo records the resolution and clamped frame rate of
 * the last stream that was started.
 */
package com.zennelor.glasses.meta

import android.util.Log
import com.zennelor.glasses.core.ActiveStreamInfo
import com.zennelor.glasses.core.HardwareBridge
import com.zennelor.glasses.core.Resolution
import com.zennelor.glasses.core.clampStreamFrameRate
import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.addStream
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class MetaHardwareBridge : HardwareBridge {

    private companion object {
        const val TAG = "Zennelor"
        // Total wall-clock budget for arming a stream, across all attempts.
        const val ARM_WALL_CLOCK_MS = 27_000L
    }

    // Guards deviceSession / streamSession.
    internal val stateMutex = Mutex()
    internal var deviceSession: DeviceSession? = null
    internal var streamSession: Stream? = null
    /**
     * Each attempt cancels and joins this job first, so a close still in progress has finished
     * before the session state is read.
     */
    private var closingJob: Job? = null
    /**
     * This field is written outside stateMutex, so it is volatile to make the write visible to
     * other threads.
     */
    @Volatile
    private var armedStreamInfo: ActiveStreamInfo? = null

    /**
     * Returns a stream in STREAMING state, reusing a live one when possible. Up to three
     * attempts within [ARM_WALL_CLOCK_MS]; a first attempt that got no stream is retried
     * on the same session, later ones tear down and re-create the device session.
     * Returns null when the stream is paused or no attempt succeeded.
     */
    suspend fun ensureStreamArmed(resolution: Resolution, frameRate: Int): Stream? {
        val quality = mapQuality(resolution)
        val fps = clampStreamFrameRate(frameRate)
        // The deadline is computed once: 27_000 ms × 1_000_000 = 27e9 ns ahead. It is checked only
        // at the top of each attempt, so an attempt already under way, with its 12 s wait and 600
        // ms delay, runs to its end.
        val armDeadlineNanos = System.nanoTime() + ARM_WALL_CLOCK_MS * 1_000_000L
        repeat(3) { attempt ->
            if (System.nanoTime() >= armDeadlineNanos) {
                Log.w(TAG, "ensureStream: arm budget (${ARM_WALL_CLOCK_MS}ms) exhausted \u2014 giving up")
                return null
            }
            closingJob?.let {
                it.cancel()
                it.join()
            }
            // Arming while paused would drop the connection.
            val pausedNow = stateMutex.withLock {
                streamSession?.state?.value == StreamState.PAUSED ||
                    deviceSession?.state?.value == DeviceSessionState.PAUSED
            }
            if (pausedNow) {
                Log.w(TAG, "ensureStream: stream PAUSED (observer-lag window) \u2014 refusing arm to avoid connection drop")
                return null
            }
            // The prior stream is reused only in STREAMING, STARTED or STARTING. Any other state,
            // or no prior stream, leads to a new stream being added.
            val prior = stateMutex.withLock { streamSession }
            val priorState = prior?.state?.value
            val stream: Stream? = prior?.takeIf {
                priorState == StreamState.STREAMING ||
                    priorState == StreamState.STARTED ||
                    priorState == StreamState.STARTING
            }?.let {
                Log.i(TAG, "ensureStream: reuse ($priorState)")
                it
            } ?: run {
                val session = ensureDeviceSessionStarted()
                if (session == null) {
                    Log.w(TAG, "ensureStream: deviceSession NULL")
                    null
                } else {
                    Log.i(
                        TAG,
                        "ensureStream: arming (priorStream=${priorState ?: "none"}, session=${session.state.value}" +
                            ", q=$quality, fps=$fps, try ${attempt + 1})",
                    )
                    try {
                        // addStream returns a Result. getOrNull turns a failure into null, which
                        // is logged and leaves this attempt without a stream.
                        val addResult = session.addStream(StreamConfiguration(quality, fps))
                        val added = addResult.getOrNull()
                        if (added == null) {
                            Log.w(
                                TAG,
                                "ensureStream: addStream FAILED ($addResult; priorStream=${priorState ?: "none"}" +
                                    ", session=${session.state.value})",
                            )
                        }
                        // The new stream is started before it is published to streamSession and
                        // observed, and armedStreamInfo is set last.
                        added?.also {
                            it.start()
                            stateMutex.withLock { streamSession = it }
                            attachStreamSessionObserver(it)
                            armedStreamInfo = ActiveStreamInfo(resolution, fps)
                        }
                    } catch (e: Throwable) {
                        Log.w(TAG, "ensureStream: EXCEPTION ${e.message}")
                        null
                    }
                }
            }
            if (stream != null) {
                // If the stream is already STREAMING, the wait is skipped. Otherwise the call
                // waits up to 12 s for the first STREAMING state, and withTimeoutOrNull yields
                // null on timeout.
                val up = stream.state.value == StreamState.STREAMING ||
                    withTimeoutOrNull(12_000L) { stream.state.first { it == StreamState.STREAMING } } != null
                if (up) {
                    Log.i(TAG, "ensureStream: STREAMING")
                    return stream
                }
                Log.w(TAG, "ensureStream: stuck in ${stream.state.value} (try ${attempt + 1})")
            }
            val stalledStream = stream != null
            // Worked trace: on attempt 0, addStream fails, so there is only a 600 ms delay. On
            // attempt 1, a stream is added but stuck, so teardownStreamNow and resetDeviceSession
            // run before the next try. A stuck stream on attempt 0 also escalates.
            if (attempt == 0 && !stalledStream) {
                Log.i(TAG, "ensureStream: gentle retry on same session (no teardown)")
                delay(600L)
            } else {
                Log.w(TAG, "ensureStream: escalating \u2014 re-creating session (try ${attempt + 1})")
                teardownStreamNow()
                resetDeviceSession()
                delay(600L)
            }
        }
        // This is reached only when all three attempts fell through. The last attempt still ran
        // its teardown or delay before this point.
        Log.w(TAG, "ensureStream: failed to reach STREAMING after 3 attempts")
        return null
    }
}
