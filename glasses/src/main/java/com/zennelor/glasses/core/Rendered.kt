package com.zennelor.glasses.core

/**
 * Fields are mutable vars; clippedPx is unsigned, so it is never negative.
 */
public data class Rendered(
    /** Draw items of the rendered output. */
    var items: List<DrawItem>,
    /** Pixels that were clipped from the rendered output. */
    var clippedPx: UInt,
    /** Ids of widgets that could not be rendered. */
    var unsupported: List<String>,
    /** Id of the first interactive widget, if any. */
    var firstInteractiveId: String?
) {
    public companion object
}
