package com.zennelor.glasses.core

/**
 * Typed event delivered to a [TransportEventObserver].
 */
sealed class TransportEvent {
    /**
     * Every event type is a data class, so observers can compare events by value and match them
     * exhaustively with when.
     */
    data class StateChanged(val state: GlassesState) : TransportEvent() {
        companion object
    }
    data class HardwareAlertEvent(val alert: HardwareAlert) : TransportEvent() {
        companion object
    }
    data class ErrorEvent(val error: TransportError) : TransportEvent() {
        companion object
    }
    /**
     * Simulator hint update; the hint may be `null`.
     */
    data class SimulatorHintChanged(val hint: SimulatorHint?) : TransportEvent() {
        companion object
    }
    /**
     * Transcript emitted. Carries only metadata — the transcript text itself
     * is not part of the event.
     */
    data class TranscriptEmitted(
        val source: TranscriptSource,
        val isFinal: Boolean,
        val textLength: Int,
        val confidence: kotlin.Double?,
        val durationMs: kotlin.Long,
    ) : TransportEvent() {
        /**
         * Empty companion objects let callers declare extension members on each event type's
         * companion.
         */
        companion object
    }
    /**
     * Camera stream lifecycle transition.
     */
    data class CameraStreamStateChanged(val state: CameraStreamState) : TransportEvent() {
        companion object
    }

    companion object
}
