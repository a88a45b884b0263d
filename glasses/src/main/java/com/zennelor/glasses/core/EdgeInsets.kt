package com.zennelor.glasses.core

/** Padding on each side of a box, in pixels. */
data class EdgeInsets(val top: UInt, val right: UInt, val bottom: UInt, val left: UInt) {
    companion object
}
