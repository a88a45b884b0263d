/*
 * Mutable state for stepping through MP4 boxes, recording the outcome and whether ftyp and moov
 * were seen.
 */
package com.zennelor.glasses.core

public data class Mp4Walk(
    var offset: ULong,
    var want: UInt,
    var done: Boolean,
    var ok: Boolean,
    var reason: String,
    var seenFtyp: Boolean,
    var seenMoov: Boolean,
    var boxes: UInt,
) {
  companion object
}
