package com.zennelor.glasses.core

/**
 * Which Brilliant glasses model is on the link.
 */
enum class BrilliantDevice {
    /** Brilliant Halo glasses. */
    HALO,

    /** The Brilliant Labs Frame glasses. */
    FRAME;

    companion object
}
