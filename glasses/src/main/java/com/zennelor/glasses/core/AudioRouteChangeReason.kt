package com.zennelor.glasses.core

/**
 * Why an audio route change fired.
 */
enum class AudioRouteChangeReason {
    /**
     * Ordinals follow declaration order; inserting a constant shifts every later ordinal.
     */
    NEW_DEVICE_AVAILABLE,
    OLD_DEVICE_UNAVAILABLE,
    USER_OVERRIDE,
    CATEGORY_CHANGE,
    UNKNOWN;

    companion object
}
