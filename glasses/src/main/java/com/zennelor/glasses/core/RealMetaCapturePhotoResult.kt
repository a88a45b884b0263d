/*
 * Holds a photo capture outcome as either Ok with a Photo or Err with a CaptureError.
 */
package com.zennelor.glasses.core

/** Result of a photo capture. */
sealed class RealMetaCapturePhotoResult {
    data class Ok(val photo: Photo) : RealMetaCapturePhotoResult() {
        companion object
    }

    data class Err(val error: CaptureError) : RealMetaCapturePhotoResult() {
        companion object
    }

    companion object
}
