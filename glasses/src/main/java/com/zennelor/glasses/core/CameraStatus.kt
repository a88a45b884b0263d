package com.zennelor.glasses.core

/**
 * Camera readiness. READY is the state in which a capture can proceed.
 */
enum class CameraStatus {
    /** The camera is ready to capture. */
    READY,

    /** The camera is starting. */
    STARTING,

    /** The camera is not working. */
    BROKEN;

    companion object
}
