package com.zennelor.glasses.core

/**
 * App telemetry: custom events batched and sent with the SDK's baseline events. Nothing is
 * queued or sent without [consent].
 */
interface TelemetryClient {
    /** Whether the app's user agreed to telemetry; fixed at creation. */
    val consent: Boolean

    /** Tags every later event with [segment]; null clears it. */
    fun setUserSegment(segment: String?)

    /**
     * Queues a custom event. Only string, number, boolean and null property values are kept;
     * nested maps and lists are dropped with their key.
     */
    fun trackEvent(name: String, properties: Map<String, Any?> = emptyMap())
}
