/*
 * Eight lifecycle states for the assistant, from IDLE through STOPPED.
 */
package com.zennelor.glasses.core

enum class AssistantLifecycleState {
    IDLE,
    DORMANT,
    ACTIVATING,
    ACTIVE,
    RECONNECTING,
    SLEEPING,
    STOPPING,
    STOPPED;

    companion object
}
