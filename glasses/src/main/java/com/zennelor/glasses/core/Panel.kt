/*
 * Holds a panel's mutable width, height, outline shape and rect flag.
 */
package com.zennelor.glasses.core

/** The drawable panel. */
data class Panel(
    var width: UInt,
    var height: UInt,
    var shape: PanelShape,
    var hasRect: Boolean,
) {
    companion object
}
