package com.zennelor.glasses.core

/**
 * Layout direction in which children are arranged.
 */
public enum class Direction {
    ROW,
    COLUMN,
    ROW_REVERSE,
    COLUMN_REVERSE;

    /**
     * The empty companion lets extensions be called as Direction.name().
     */
    public companion object
}
