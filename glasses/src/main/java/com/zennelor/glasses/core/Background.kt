package com.zennelor.glasses.core

/**
 * Whether to draw a card behind text elements.
 */
enum class Background {
    /**
     * Ordinals are NONE 0 and CARD 1; reordering changes both.
     */
    NONE,
    CARD;

    companion object
}
