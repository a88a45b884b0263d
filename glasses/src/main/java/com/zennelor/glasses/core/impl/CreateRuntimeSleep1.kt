package com.zennelor.glasses.core.impl

/** Forwarder to [DefaultAssistantSession.sleep]; failures are swallowed. */
internal class CreateRuntimeSleep1(val session: DefaultAssistantSession) {
    suspend fun run() {
        // Any exception from sleep() is dropped, and run() does not rethrow it.
        runCatching { session.sleep() }
    }
}
