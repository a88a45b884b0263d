package com.zennelor.glasses.core

/** Outline of the display panel. */
enum class PanelShape {

    /**
     * Reordering entries changes their ordinal values and compareTo results.
     */
    RECT,

    CIRCLE;

    companion object
}
