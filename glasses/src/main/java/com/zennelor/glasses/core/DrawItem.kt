/*
 * A sealed set of draw commands: filled rectangles and positioned text, both with unsigned
 * coordinates and colour.
 */
package com.zennelor.glasses.core

/** A single draw command. */
public sealed class DrawItem {
    internal data class Rect(val x: UInt, val y: UInt, val w: UInt, val h: UInt, val color: UInt) : DrawItem() {
        companion object
    }

    internal data class Text(val x: UInt, val y: UInt, val color: UInt, val text: String) : DrawItem() {
        companion object
    }

    companion object
}
