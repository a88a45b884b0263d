/*
 * Signals a paused camera stream, carrying a fixed hint on resuming.
 */
package com.zennelor.glasses.core

class CameraStreamPausedException : IllegalStateException(
    "Camera is paused — tap the right temple of your glasses to resume the camera",
)
