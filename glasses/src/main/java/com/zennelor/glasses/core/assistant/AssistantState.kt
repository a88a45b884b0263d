package com.zennelor.glasses.core.assistant

/**
 * The assistant's UI-facing state machine.
 */
enum class AssistantState { Idle, Dormant, Activating, Active, Reconnecting, Sleeping, Stopping, Stopped }
