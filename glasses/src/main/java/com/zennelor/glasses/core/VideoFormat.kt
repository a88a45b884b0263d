package com.zennelor.glasses.core

/**
 * Container/codec for a finite clip. [MP4_HEVC] (H.265) is the default in [VideoConfig].
 */
enum class VideoFormat {
    /**
     * Declaration order fixes ordinal and compareTo; reordering changes both.
     */
    MP4_HEVC, MP4_H264, MOV;

    companion object
}
