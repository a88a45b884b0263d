/*
 * Enumerates the four reasons a cloud fallback can be recorded for.
 */
package com.zennelor.glasses.core

public enum class CloudFallbackReason {
    BELOW_QUALITY_FLOOR,
    INSUFFICIENT_MEMORY_NOW,
    WEIGHTS_NOT_PRESENT,
    NO_ELIGIBLE_RUNGS,
    ;

    public companion object
}
