package com.zennelor.glasses.core

/** How the wearer drives the UI. */
enum class PanelInput {

    /**
     * Declaration order sets ordinal values, so reordering changes ordinal-based comparisons.
     */
    NEURAL_BAND,

    TEMPLE_TOUCHPAD,

    SINGLE_BUTTON,

    HEAD_TAP;

    companion object
}
