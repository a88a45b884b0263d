package com.zennelor.glasses.core

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Generic callback → Flow helper. Wires listener-style callbacks into a
 * Kotlin Flow; the returned listener is cancelled when the flow closes.
 */
object MWDATBridge {
    fun <T : Any> bridging(subscribe: (((T) -> Unit) -> CancellableListener)): Flow<T> =
        callbackFlow {
            // trySend never blocks the callback thread. A value is dropped when the buffer is full
            // or the flow is closed.
            val listener = subscribe { value -> trySend(value) }
            // Keeps the flow open until the collector cancels, then unregisters the listener.
            awaitClose { listener.cancel() }
        }
}
