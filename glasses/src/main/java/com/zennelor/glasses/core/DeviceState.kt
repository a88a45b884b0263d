package com.zennelor.glasses.core

/**
 * Runtime state of a device session.
 */
public enum class DeviceState {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes both.
     */
    IDLE, STARTING, STARTED, PAUSED, STOPPING, STOPPED;

    public companion object
}
