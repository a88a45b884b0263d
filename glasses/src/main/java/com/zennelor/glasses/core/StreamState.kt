package com.zennelor.glasses.core

/** A camera stream session's state as the vendor SDK reports it. */
enum class StreamState {
    STARTING, STARTED, STREAMING, STOPPING, STOPPED, CLOSED, PAUSED;

    companion object
}
