/*
 * Sends a custom greeting directive to the provider runtime, ignoring failures.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.assistant.Greeting

/** Forwarder to [AssistantProviderRuntime.greet] with a custom directive. */
internal class DefaultAssistantSessionWakeCustomGreet(
    val runtime: AssistantProviderRuntime,
    val greeting: Greeting,
) {
    suspend fun run() {
        runCatching {
            // A non-Custom greeting fails this cast; runCatching absorbs it, so greet is skipped.
            val canned = (greeting as Greeting.Custom).directive
            runtime.greet(canned)
        }
    }
}
