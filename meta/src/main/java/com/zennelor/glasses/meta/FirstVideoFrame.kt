package com.zennelor.glasses.meta

import com.meta.wearable.dat.camera.Stream
import kotlinx.coroutines.flow.first

/**
 * Suspends until the session's video stream delivers its first frame and returns it.
 */
internal suspend fun firstVideoFrame(session: Stream): com.meta.wearable.dat.camera.types.VideoFrame =
    session.videoStream.first()
