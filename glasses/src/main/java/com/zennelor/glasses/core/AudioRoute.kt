package com.zennelor.glasses.core

/**
 * Current audio output route.
 */
enum class AudioRoute {
    /**
     * Ordinals follow declaration order; reordering these constants changes their ordinal values.
     */
    GLASSES_SPEAKER,
    PHONE_SPEAKER,
    BLUETOOTH_EARBUDS,
    WIRED_EARBUDS;

    companion object
}
