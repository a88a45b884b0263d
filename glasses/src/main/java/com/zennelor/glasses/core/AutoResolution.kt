package com.zennelor.glasses.core

/**
 * Outcome of resolving an automatic backend choice to a concrete `Local` or
 * `Cloud` resolution.
 */
sealed class AutoResolution {
    data class Local(val modelId: String) : AutoResolution() {
        companion object
    }

    /**
     * downloadTarget is nullable, so a Cloud result may carry no download target.
     */
    data class Cloud(val reason: CloudFallbackReason, val downloadTarget: String?) : AutoResolution() {
        companion object
    }

    companion object
}
