package com.zennelor.glasses.core

/** Highest frame rate a glasses camera stream is opened with (the video encoder runs at 30 fps). */
internal const val MAX_STREAM_FRAME_RATE: Int = 30

/**
 * The frame rate a camera stream is actually opened with: at least 1 fps and at most
 * [MAX_STREAM_FRAME_RATE], so 0 or a negative request becomes 1 and 60 becomes 30.
 */
fun clampStreamFrameRate(requested: Int): Int = requested.coerceIn(1, MAX_STREAM_FRAME_RATE)
