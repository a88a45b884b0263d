package com.zennelor.glasses.core.runtime

/**
 * Handle returned from [PlatformSttEngine.start]. Close to stop continuous
 * recognition and tear down any active session.
 */
class SttEngineHandle internal constructor(private val closer: () -> Unit) {
    /**
     * Calls invalidate on the engine that returned this handle.
     */
    fun close() = closer()
}
