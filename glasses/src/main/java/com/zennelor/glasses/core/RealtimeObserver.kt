package com.zennelor.glasses.core

/**
 * Receives [RealtimeEvent]s while a realtime voice conversation runs.
 *
 * A one-abstract-method `fun interface`, so a consumer can supply it as a
 * plain lambda.
 */
fun interface RealtimeObserver {
    /** Called for each realtime voice-conversation event. */
    fun onEvent(event: RealtimeEvent)

    /**
     * This empty companion is an extension receiver too. Adding a second abstract member would
     * break lambda conversion.
     */
    companion object
}
