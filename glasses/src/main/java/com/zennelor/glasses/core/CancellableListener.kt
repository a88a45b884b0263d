package com.zennelor.glasses.core

/**
 * Handle returned by listener registrations. Calling [cancel] removes the
 * listener so it stops receiving events.
 */
interface CancellableListener {
    /** Remove this listener. */
    fun cancel()
}
