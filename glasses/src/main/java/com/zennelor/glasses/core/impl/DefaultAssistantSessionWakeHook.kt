package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.assistant.AssistantEvent
import com.zennelor.glasses.core.assistant.AssistantSession

/**
 * One-shot block wrapping the wake-hook invocation in a
 * try/catch that surfaces a typed [AssistantEvent.Error] instead
 * of throwing back into the launch coroutine.
 */
internal class DefaultAssistantSessionWakeHook(
    val hook: suspend (AssistantSession) -> Unit,
    val sessionRef: AssistantSession,
    val owner: DefaultAssistantSession,
) {
    suspend fun run() {
        try {
            hook.invoke(sessionRef)
        } catch (t: Throwable) {
            // Tagged "wake_hook" to keep it apart from sleep-hook failures; nothing is rethrown,
            // and a null message prints as "null".
            owner.onAssistantEvent(
                AssistantEvent.Error(
                    "wake_hook",
                    "onWake hook threw: ${t.message}",
                )
            )
        }
    }
}
