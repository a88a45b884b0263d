/*
 * Three text styles; enum ordinals follow declared order, HEADING first.
 */
package com.zennelor.glasses.core

public enum class TextStyle {
    HEADING,
    BODY,
    CAPTION,
    ;

    public companion object
}
