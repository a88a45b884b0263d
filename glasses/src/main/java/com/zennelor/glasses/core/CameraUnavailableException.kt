/*
 * Wraps a CaptureError, taking its message from captureErrorMessage(error).
 */
package com.zennelor.glasses.core

class CameraUnavailableException(
    val error: CaptureError,
) : IllegalStateException(captureErrorMessage(error))
