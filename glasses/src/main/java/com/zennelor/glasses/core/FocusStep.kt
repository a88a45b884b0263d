package com.zennelor.glasses.core

/** A step of the display focus from a tap or swipe on the glasses. */
enum class FocusStep {
    NEXT, PREVIOUS;

    companion object
}
