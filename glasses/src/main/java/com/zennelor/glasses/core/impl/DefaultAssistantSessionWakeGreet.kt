package com.zennelor.glasses.core.impl

/** Forwarder to [AssistantProviderRuntime.greet] with no directive. */
internal class DefaultAssistantSessionWakeGreet(val runtime: AssistantProviderRuntime) {
    suspend fun run() {
        // A null directive gives the default greeting; greet failures are ignored.
        runCatching { runtime.greet(null) }
    }
}
