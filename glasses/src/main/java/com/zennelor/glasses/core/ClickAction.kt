/*
 * Enumerates the three click kinds SINGLE, DOUBLE and LONG.
 */
package com.zennelor.glasses.core

public enum class ClickAction {
    SINGLE,
    DOUBLE,
    LONG,
    ;

    public companion object
}
