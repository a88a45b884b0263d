/*
 * Records one video clip and reports it through core?.onVideoCaptured. ensureStreamArmed supplies
 * a stream session at the requested resolution and frame rate. A VideoCaptureSession then runs
 * over that session, and its ZennelorResult is mapped to either a CapturedVideo or a BridgeError.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.BridgeError
import com.zennelor.glasses.core.CapturedVideo
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.VideoCaptureConfig

internal suspend fun MetaHardwareBridge.captureVideoTask(config: VideoCaptureConfig, requestId: String) {
    // A null session means no stream could be armed, and the call ends after reporting no_stream.
    val session = ensureStreamArmed(config.resolution, config.frameRate)
    if (session == null) {
        core?.onVideoCaptured(
            requestId,
            null,
            BridgeError("no_stream", "could not open stream session")
        )
        return
    }
    val muxer = VideoCaptureSession(
        streamSession = session,
        maxDurationSeconds = config.maxDurationSeconds,
        includeAudio = config.includeAudio,
        // The mic arbiter is only passed when audio is recorded.
        micInput = if (config.includeAudio) systemAudio.micArbiter() else null
    )
    // Each branch yields a pair with exactly one non-null side, so the single callback below gets
    // either a video or an error.
    val (captured, err) = when (val result = muxer.run()) {
        is ZennelorResult.Ok -> CapturedVideo(
            uri = result.value.uri,
            durationMs = result.value.durationMs,
            width = result.value.width,
            height = result.value.height,
            format = result.value.format
        ) to null

        is ZennelorResult.Err -> null to BridgeError(
            "capture_video_failed",
            captureErrorMessage(result.error)
        )
    }
    core?.onVideoCaptured(requestId, captured, err)
}
