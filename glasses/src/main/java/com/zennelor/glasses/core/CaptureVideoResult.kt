/*
 * Wraps a video capture outcome as either a VideoClip on success or a CaptureError on failure.
 */
package com.zennelor.glasses.core

public sealed class CaptureVideoResult {
    public data class Ok(val clip: VideoClip) : CaptureVideoResult() {
        public companion object
    }

    public data class Err(val error: CaptureError) : CaptureVideoResult() {
        public companion object
    }

    public companion object
}
