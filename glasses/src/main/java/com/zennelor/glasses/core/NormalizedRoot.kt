/*
 * Mutable holder for a display root, its shown kind and an optional dropped-video warning.
 */
package com.zennelor.glasses.core

public data class NormalizedRoot(
    var root: DisplayNode,
    var shownKind: String,
    var droppedVideoWarn: DroppedVideoWarn?,
) {
  companion object
}
