/*
 * Flags for showing the capabilities, toggles and voice command sections; each one defaults to
 * true.
 */
package com.zennelor.glasses.ui

data class SectionVisibility(
    val capabilities: Boolean = true,
    val toggles: Boolean = true,
    val voiceCommands: Boolean = true
)
