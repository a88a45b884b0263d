/*
 * Calls the session's sleep once and discards any thrown failure.
 */
package com.zennelor.glasses.core.impl

internal class CreateRuntimeSleep4(val session: DefaultAssistantSession) {
    suspend fun run() {
        runCatching { session.sleep() }
    }
}
