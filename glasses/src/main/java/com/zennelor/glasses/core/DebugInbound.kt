package com.zennelor.glasses.core

/** Outcomes of an inbound debug command. */
sealed class DebugInbound {
    object Ignore : DebugInbound()
    object Ack : DebugInbound()
    /**
     * As a data class, Inject equality and hashCode depend only on label.
     */
    data class Inject(val label: String) : DebugInbound() {
        companion object
    }

    companion object
}
