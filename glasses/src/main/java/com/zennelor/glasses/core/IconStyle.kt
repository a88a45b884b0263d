/*
 * Selects whether an icon is drawn FILLED or as an OUTLINE.
 */
package com.zennelor.glasses.core

enum class IconStyle {
    FILLED, OUTLINE;

    companion object
}
