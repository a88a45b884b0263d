package com.zennelor.glasses.core

/** A completed finite clip. */
data class VideoClip(
    /** Location of the clip, if any. */
    var uri: String?,
    var durationMs: Long,
    var format: VideoFormat,
    var width: Int,
    var height: Int,
) {
    /**
     * Empty companion, a hook for extension factory functions.
     */
    companion object
}
