package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.assistant.AssistantState
import kotlinx.coroutines.delay

/** Body of the state-watcher coroutine started by startGlassesStateWatcher. */
internal class DefaultAssistantSessionStateWatcher(
    val session: DefaultAssistantSession,
    val supplier: () -> String?,
) {
    suspend fun run() {
        // Short delay before checking the session state.
        delay(400)
        // Skips the injection unless the session is still Active once the 400 ms delay ends.
        if (this.session._state.value != AssistantState.Active) return
        // Null text from the supplier also skips it.
        val text = supplier() ?: return
        runCatching { this.session.runtime?.injectSystemContext(text) }
    }
}
