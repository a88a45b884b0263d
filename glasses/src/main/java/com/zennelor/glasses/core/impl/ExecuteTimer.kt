/*
 * Waits out a scheduled timer's delay, then feeds the matching timer-fired event back into the
 * provider.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.ConversationEffect
import com.zennelor.glasses.core.ConversationEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Arm a timer; on elapse, feed [ConversationEvent.TimerFired]. */
internal class ExecuteTimer(
  private val effect: ConversationEffect,
  private val provider: LocalRealtimeProvider,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // Throws ClassCastException unless the effect is a ScheduleTimer.
    val sched = effect as ConversationEffect.ScheduleTimer
    // Zero or negative milliseconds fire at once.
    delay(sched.ms.toLong())
    provider.feed(ConversationEvent.TimerFired(sched.timer))
  }
}
