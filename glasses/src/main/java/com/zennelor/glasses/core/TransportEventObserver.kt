package com.zennelor.glasses.core

/**
 * Receiver for the typed [TransportEvent] stream.
 */
fun interface TransportEventObserver {
    /**
     * A when over the sealed TransportEvent can be exhaustive without an else branch.
     */
    fun onEvent(event: TransportEvent)

    companion object
}
