/*
 * Models an active glasses link as exactly one of three states. Each state pairs the connected
 * DeviceInfo with one of: camera status, session phase or stream configuration.
 */
package com.zennelor.glasses.core

/**
 * One state per invariant — impossible combinations are unrepresentable.
 */
sealed class ActiveState {
    data class Connected(val device: DeviceInfo, val camera: CameraStatus) : ActiveState() {
        companion object
    }
    data class SessionActive(val device: DeviceInfo, val session: SessionPhase) : ActiveState() {
        companion object
    }
    data class StreamActive(val device: DeviceInfo, val stream: StreamConfig) : ActiveState() {
        companion object
    }

    companion object
}
