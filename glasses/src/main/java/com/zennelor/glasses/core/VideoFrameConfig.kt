package com.zennelor.glasses.core

/** Configuration for video frame streaming. */
data class VideoFrameConfig(
    val frameRate: Int = 2,
    val resolution: Resolution = Resolution.LOW,  // frame resolution
    val format: VideoFrameFormat = VideoFrameFormat.JPEG
)
