/*
 * Value kinds for ToggleDefinition; enum ordinals follow declared order, BOOL first.
 */
package com.zennelor.glasses.core

public enum class ToggleValueKind {
    BOOL,
    LISTENING_MODE_ENUM,
    ;

    public companion object
}
