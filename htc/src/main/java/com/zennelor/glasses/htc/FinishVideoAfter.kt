/*
 * Ends video capture after a timed wait; cancelling the coroutine during the wait skips the finish
 * call.
 */
package com.zennelor.glasses.htc

import kotlinx.coroutines.delay

/**
 * Waits [maxSeconds] with a suspending `delay()`, then finishes the
 * running video capture.
 */
internal suspend fun HtcEagleBridge.finishVideoAfter(maxSeconds: Int) {
    delay(maxSeconds * 1000L)
    this.finishVideo(null)
}
