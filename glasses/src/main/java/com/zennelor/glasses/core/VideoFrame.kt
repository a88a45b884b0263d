package com.zennelor.glasses.core

/**
 * One frame of a video stream. [data] is a JPEG or raw buffer depending on [format].
 */
data class VideoFrame(
    val timestampMs: Long,
    val width: Int,
    val height: Int,
    val data: ByteArray,
    val format: VideoFrameFormat = VideoFrameFormat.JPEG,
    val timestampUs: Long = timestampMs * 1000,
) {
    // Identity-based equality and hash.
    override fun equals(other: Any?): Boolean = this === other
    /**
     * Identity equality: equal timestamps and bytes still compare unequal, and copy() yields an
     * unequal frame.
     */
    override fun hashCode(): Int = System.identityHashCode(this)
}
