package com.zennelor.glasses.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Camera access: photos, video clips and live frames.
 */
interface CameraClient {
    /** Capture a single frame. */
    suspend fun capturePhoto(config: PhotoConfig = PhotoConfig()): ZennelorResult<Photo, CaptureError>

    /** Preferred stream configuration, or null. */
    var preferredStreamConfig: PreferredStreamConfig?

    /** Information on the active stream, or null; null by default. */
    fun activeStreamInfo(): ActiveStreamInfo? = null

    /** Observe the camera stream state; by default only [CameraStreamState.IDLE]. */
    fun streamState(): Flow<CameraStreamState> = flowOf(CameraStreamState.IDLE)

    /** Capture a video clip. */
    suspend fun captureVideo(config: VideoConfig = VideoConfig()): ZennelorResult<VideoClip, CaptureError>

    /** Stop an active video capture. */
    suspend fun stopVideo()

    /** Live video frames. */
    fun videoFrames(config: VideoFrameConfig = VideoFrameConfig()): Flow<VideoFrame>
}
