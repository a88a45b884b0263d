/*
 * Two text colours; the empty companion lets code add companion extensions.
 */
package com.zennelor.glasses.core

public enum class TextColor {
    PRIMARY,
    SECONDARY,
    ;

    public companion object
}
