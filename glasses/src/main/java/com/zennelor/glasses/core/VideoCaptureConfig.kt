package com.zennelor.glasses.core

/** Settings for a live video capture. */
data class VideoCaptureConfig(
    /** Cap on clip length in seconds, or null for none. */
    var maxDurationSeconds: Int?,
    /** Whether to include audio in the clip. */
    var includeAudio: Boolean,
    var format: VideoFormat,
    var resolution: Resolution,
    /** Requested frame rate in fps. */
    var frameRate: Int,
) {
    /**
     * Empty companion so extension members can be declared on the type.
     */
    companion object
}
