/*
 * Lists the four phases a session can be in.
 */
package com.zennelor.glasses.core

public enum class SessionPhase {
    STARTING,
    RUNNING,
    PAUSED,
    STOPPING,
}
