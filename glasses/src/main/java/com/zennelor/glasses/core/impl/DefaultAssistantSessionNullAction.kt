package com.zennelor.glasses.core.impl

/** No-op suspend block that yields `null`. */
internal class DefaultAssistantSessionNullAction {
    /**
     * Always yields null, so callers get a result without any work done.
     */
    suspend fun run(): Any? {
        return null
    }
}
