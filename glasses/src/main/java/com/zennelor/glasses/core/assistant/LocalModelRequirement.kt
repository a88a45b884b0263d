package com.zennelor.glasses.core.assistant

/**
 * A local-tier request cannot run this model.
 */
interface LocalModelRequirement {
    val modelId: String
    /**
     * Why [modelId] cannot run, as one [Reason].
     */
    val requirementReason: Reason

    enum class Reason { NotDownloaded, DoesNotFit }
}
