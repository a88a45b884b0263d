/*
 * Ends an audio recording session after a timed wait; cancelling the coroutine during the wait
 * skips the finish call.
 */
package com.zennelor.glasses.htc

import kotlinx.coroutines.delay

/**
 * Waits [maxSeconds] with a suspending `delay()`, then finishes the
 * audio recording [session].
 */
internal suspend fun stopRecordingAfter(maxSeconds: Int, session: HtcEagleBridge.DiscreteAudioRecording) {
    delay(maxSeconds * 1000L)
    session.finish()
}
