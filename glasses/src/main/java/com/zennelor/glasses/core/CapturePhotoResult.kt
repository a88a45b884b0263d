/*
 * Wraps a photo capture outcome as either a Photo on success or a CaptureError on failure.
 */
package com.zennelor.glasses.core

public sealed class CapturePhotoResult {
    public data class Ok(val photo: Photo) : CapturePhotoResult() {
        public companion object
    }

    public data class Err(val error: CaptureError) : CapturePhotoResult() {
        public companion object
    }

    public companion object
}
