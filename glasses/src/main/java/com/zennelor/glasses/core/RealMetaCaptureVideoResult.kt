/*
 * Holds a video capture outcome as either Ok with a VideoClip or Err with a CaptureError.
 */
package com.zennelor.glasses.core

/** Result of a video capture. */
sealed class RealMetaCaptureVideoResult {
    data class Ok(val clip: VideoClip) : RealMetaCaptureVideoResult() {
        companion object
    }

    data class Err(val error: CaptureError) : RealMetaCaptureVideoResult() {
        companion object
    }

    companion object
}
