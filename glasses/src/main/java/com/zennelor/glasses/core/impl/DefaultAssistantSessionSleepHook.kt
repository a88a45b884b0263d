/*
 * Invokes the supplied suspend hook with sessionRef and hands any Throwable to owner as an event
 * instead of rethrowing it.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.assistant.AssistantEvent
import com.zennelor.glasses.core.assistant.AssistantSession

/** Runs the onSleep hook, reporting a failure as an [AssistantEvent.Error]. */
internal class DefaultAssistantSessionSleepHook(
    val hook: suspend (AssistantSession) -> Unit,
    val sessionRef: AssistantSession,
    val owner: DefaultAssistantSession,
) {
    suspend fun run() {
        try {
            hook.invoke(sessionRef)
        } catch (t: Throwable) {
            // A null exception message is interpolated as the text null.
            owner.onAssistantEvent(
                AssistantEvent.Error(
                    "sleep_hook",
                    "onSleep hook threw: ${t.message}",
                )
            )
        }
    }
}
