package com.zennelor.glasses.core

/** Finite-clip settings; defaults to H.265 MP4. */
data class VideoConfig(
    /** Cap on clip length in seconds, or null for none. */
    val maxDurationSeconds: Int? = null,
    /** Whether to include audio in the clip. */
    val includeAudio: Boolean = true,
    val format: VideoFormat = VideoFormat.MP4_HEVC,
    val resolution: Resolution = Resolution.MEDIUM,
    /** Requested frame rate in fps. */
    val frameRate: Int = 24,
)
