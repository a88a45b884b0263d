package com.zennelor.glasses.core.assistant

import com.zennelor.glasses.core.AutoResolution

/** App-supplied factory for the local turn brain. */
object LocalTierRegistry {
    /**
     * Volatile, so a factory assigned on any thread is visible to readers.
     */
    @Volatile
    var brainFactory: ((modelRef: String) -> LocalTurnBrain?)? = null

    @Volatile
    var autoResolver: ((visionRequired: Boolean) -> AutoResolution?)? = null
}
