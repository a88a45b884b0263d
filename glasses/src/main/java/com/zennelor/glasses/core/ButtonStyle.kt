package com.zennelor.glasses.core

/// Visual style of a button.
enum class ButtonStyle {
    /// High-emphasis style.
    PRIMARY,

    /// Medium-emphasis style.
    SECONDARY,

    /// Outlined style.
    OUTLINE;

    /**
     * Empty companion so extensions can be declared on ButtonStyle itself.
     */
    companion object
}
